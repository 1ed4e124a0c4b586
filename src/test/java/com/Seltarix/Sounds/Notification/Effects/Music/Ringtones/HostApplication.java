package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The tests' application (robolectric.properties): each test starts as a new process would, with
 * no LocalBroadcastManager left over from an earlier test (it keeps one instance per process, and
 * Robolectric runs every test in one).
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
