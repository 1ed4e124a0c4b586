/*
 * Declares what clients can do with the audio cache. Entries are read, changed or deleted by a
 * string key, while downloads are asked for by URI. download also carries whether to override and
 * whether to autoplay, with the intent to use for autoplay.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The audio cache as AudioCacheService offers it to its clients.
 */
public interface CacheApi {
    boolean isReady(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    String getFileName(String key);

    CacheItem getCacheItem(String key);

    boolean delete(String key);

    boolean queueDownload(String uri);

    boolean download(String uri, boolean override, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void setEnabled(String key, boolean enabled);

    void setStatus(String key, CacheItem.Status status);

    void setPriorityStatus(String key, int priority, CacheItem.Status status);

    void setPriority(String key, int priority);
}
