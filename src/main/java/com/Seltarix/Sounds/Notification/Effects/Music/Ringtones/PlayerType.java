package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The kind of player the user prefers. Intents and broadcasts carry it as its ordinal.
 */
public enum PlayerType {
    STREAM
}
