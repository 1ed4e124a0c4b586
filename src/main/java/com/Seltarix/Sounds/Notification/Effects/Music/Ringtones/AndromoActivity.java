package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: it sets the content view the subclass names, makes the layout's
 * toolbar the action bar, and hands the toolbar's colors to the subclass once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Answers questions about the theme an activity (or else the application) is declared with.
     */
    public static class ThemeHelper {
        /**
         * @return Whether the name of the declared theme contains themeName, ignoring case; for
         * example, a theme "AppTheme.Material" uses "material".
         */
        public boolean usesTheme(final Context context, final String themeName) {
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    themeId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not declared: keep the application's theme
                }
            }
            if ((themeId == 0) || (themeName == null)) {
                return false;
            }
            try {
                final String name = context.getResources().getResourceEntryName(themeId);
                return name.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
            }
            catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView();

        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                final ActionBar actionBar = this.getSupportActionBar();
                if ((actionBar != null) && this.isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                // The toolbar's colors come from the theme: its background is colorPrimary and its
                // text follows the toolbar_theme overlay (-1 when there is none, so the subclass
                // resolves it itself). They are handed on once the subclass's onCreate has built
                // the views they tint.
                final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                final int textColor = (toolbarThemeId != 0) ? ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeId)) : -1;
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!AndromoActivity.this.isFinishing()) {
                            AndromoActivity.this.onToolbarSwatchReady(primaryColor, textColor);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the layout of this screen; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the title in the toolbar (and as the activity's title).
     */
    protected void setToolbarTitle(final int titleId) {
        this.setTitle(titleId);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called when the screen may load its ads; the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return The class names (relative to the package) of the app's screens.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return Whether the layout holds a toolbar (R.id.toolbar) to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * @return Whether the toolbar shows the up (home) affordance.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Receives the toolbar's background color and its text color; posted from onCreate.
     */
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu(Menu) once it has inflated its items.
     *
     * @param handled Whether the subclass has fully handled the menu; when false the activity's own
     *                handling decides.
     * @return Whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }
}
