package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache: the name of its downloaded file in the cache directory, whether
 * that file is in storage, and the entry's status. AudioCacheMap hands out copies, so a caller
 * reading an item on a worker thread sees one consistent state.
 */
public class CacheItem {
    /**
     * The status of an entry. It covers both the download (QUEUED, DOWNLOADING, DOWNLOADED,
     * CANCELLED, ERROR) and the playback of the item in a playlist (PLAYING, STREAMING, PAUSED,
     * STOPPED).
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean inStorage;
    public String fileName = "";
    public Status status = Status.NONE;
    int priority;
    /**
     * The stored play position in milliseconds.
     */
    int position;

    /**
     * An entry for a key the cache does not hold: no file, not in storage, status NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.inStorage = this.inStorage;
        item.fileName = this.fileName;
        item.status = this.status;
        item.priority = this.priority;
        item.position = this.position;
        return item;
    }
}
