package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * the SET_DOWNLOADED action marks KEY downloaded and in storage at PATH in the cache file
 * AUDIO_CACHE_FILENAME and saves that file. The map registered under that name is updated when
 * there is one; otherwise the file is read, updated and written back. It answers SAVED, ERROR,
 * or CANCELLED for requests still waiting when the service is destroyed, each with KEY, PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. It is started as a foreground service.
 */
public class AudioCacheUpdater extends CacheFileService {
    private static final String ACTION_SET_DOWNLOADED = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 4202);
    }

    @Override
    void handle(Intent intent) {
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
    void putAnswerExtras(Intent answer, Intent request) {
        answer.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        answer.putExtra(EXTRA + "KEY", request.getStringExtra(EXTRA + "KEY"));
        answer.putExtra(EXTRA + "PATH", request.getStringExtra(EXTRA + "PATH"));
        answer.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            answer.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
    }
}
