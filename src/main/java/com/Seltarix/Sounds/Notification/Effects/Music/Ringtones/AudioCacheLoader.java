package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map, registers it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, one request at a time.
 * Requests still waiting when the service is destroyed are answered CANCELLED. Every answer
 * carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !this.waiting.remove(intent)) {
            return;
        }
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
    public void onDestroy() {
        super.onDestroy();
        synchronized (this.waiting) {
            for (Intent intent : this.waiting) {
                send("CANCELLED", intent);
            }
            this.waiting.clear();
        }
    }

    private void send(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", request.getStringExtra(EXTRA + "FILENAME"));
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
