package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files directory, one request at a time, and answers SAVED, or ERROR when no map is registered
 * or the write fails. Requests still waiting when the service is destroyed are answered
 * CANCELLED. It is started as a foreground service.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", 4201);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            send("ERROR", request);
            return;
        }
        try {
            map.save(getFileStreamPath(filename));
            send("SAVED", request);
        } catch (IOException e) {
            send("ERROR", request);
        }
    }

    @Override
    void putAnswerExtras(Intent answer, Intent request) {
        answer.putExtra(EXTRA + "FILENAME", request.getStringExtra(EXTRA + "FILENAME"));
    }
}
