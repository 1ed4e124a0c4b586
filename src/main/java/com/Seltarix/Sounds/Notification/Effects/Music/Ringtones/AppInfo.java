package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Facts about the application shown to the user.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Returns the application's name, its label as the manifest gives it (R.string.app_name).
     * The app has one name for all of its activities, so activityIndex (the caller's position in
     * activity_000_classes) does not change the result.
     */
    public static String getAppName(final Context context, final int activityIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
