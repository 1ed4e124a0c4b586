/*
 * Stand-in for android.support.v4.view.g, an obfuscated support-library class that no registry
 * serves. It starts and stops a menu item's refresh animation: b(MenuItem) shows an indeterminate
 * progress spinner as the item's action view, a(MenuItem) takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.R;

public final class g {
    private g() {
    }

    /**
     * Stops the refresh animation: the item shows its icon again.
     */
    public static void a(final MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /**
     * Starts the refresh animation: a spinner (layout refresh_progress, inflated with the menu's
     * context) replaces the item's icon.
     */
    public static void b(final MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }
}
