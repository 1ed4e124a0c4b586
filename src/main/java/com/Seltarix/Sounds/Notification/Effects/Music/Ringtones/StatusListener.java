package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told of every status change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
