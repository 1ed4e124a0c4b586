package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map, registers it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, one request at a time.
 * Requests still waiting when the service is destroyed are answered CANCELLED. Every answer
 * carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (filename == null || filename.length() == 0) {
            send("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(getFileStreamPath(filename));
            AudioCacheService.putCache(filename, map);
            send("LOADED", intent);
        } catch (FileNotFoundException e) {
            send("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            send("ERROR", intent);
        }
    }

    @Override
    void putAnswerExtras(Intent answer, Intent request) {
        answer.putExtra(EXTRA + "FILENAME", request.getStringExtra(EXTRA + "FILENAME"));
        answer.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    }
}
