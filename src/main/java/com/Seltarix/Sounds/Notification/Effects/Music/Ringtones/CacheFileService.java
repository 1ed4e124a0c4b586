package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cache file services (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater): one request at
 * a time on a worker thread, each answered by a local broadcast "...&lt;name&gt;.broadcast.X"
 * carrying the request's extras that putAnswerExtras picks. Requests still waiting when the
 * service is destroyed are answered CANCELLED.
 */
abstract class CacheFileService extends IntentService {
    static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.";

    private final String broadcastPrefix;
    private final int notificationId;
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * @param notificationId the id of the foreground notification shown while working, or 0 for
     *                       a service that is not started in the foreground.
     */
    CacheFileService(String name, int notificationId) {
        super(name);
        this.broadcastPrefix = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    abstract void handle(Intent request);

    abstract void putAnswerExtras(Intent answer, Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.notificationId != 0) {
            startForeground(this.notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.cache_saving))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
        this.waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && this.waiting.remove(intent)) {
            handle(intent);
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

    final void send(String name, Intent request) {
        Intent intent = new Intent(this.broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        putAnswerExtras(intent, request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
