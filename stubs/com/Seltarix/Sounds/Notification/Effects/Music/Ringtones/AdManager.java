/*
 * Stand-in for the app's ad network client, which is not rebuilt: no ad is requested or shown,
 * and the screen's ad slot stays empty.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a content ad into the slot; shows none, so the slot is left as it is (empty).
     */
    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    /**
     * Would forget the loaded ads so the next load fetches new ones; there are none.
     */
    public static void reset() {
    }
}
