package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files directory, one request at a time, and answers SAVED, or ERROR when no map is registered
 * or the write fails. Requests still waiting when the service is destroyed are answered
 * CANCELLED. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 4201;

    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
        this.waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !this.waiting.remove(intent)) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            send("ERROR", filename);
            return;
        }
        try {
            map.save(getFileStreamPath(filename));
            send("SAVED", filename);
        } catch (IOException e) {
            send("ERROR", filename);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this.waiting) {
            for (Intent intent : this.waiting) {
                send("CANCELLED", intent.getStringExtra(EXTRA + "FILENAME"));
            }
            this.waiting.clear();
        }
    }

    private void send(String name, String filename) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
