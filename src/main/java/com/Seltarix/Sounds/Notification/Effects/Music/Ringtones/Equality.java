package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality of two values.
 */
public final class Equality {

    private Equality() {
    }

    /**
     * @return true when both are null or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
