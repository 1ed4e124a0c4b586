package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * the SET_DOWNLOADED action marks KEY downloaded and in storage at PATH in the cache file
 * AUDIO_CACHE_FILENAME and saves that file. The map registered under that name is updated when
 * there is one; otherwise the file is read, updated and written back. It answers SAVED, ERROR,
 * or CANCELLED for requests still waiting when the service is destroyed, each with KEY, PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 4202;

    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            send("ERROR", intent);
            return;
        }
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setPath(key, new File(path).getName());
            map.setEnabled(key, true);
            map.save(file);
            send("SAVED", intent);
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
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "KEY", request.getStringExtra(EXTRA + "KEY"));
        intent.putExtra(EXTRA + "PATH", request.getStringExtra(EXTRA + "PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
