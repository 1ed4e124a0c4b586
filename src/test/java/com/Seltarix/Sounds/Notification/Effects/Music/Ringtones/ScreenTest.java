/*
 * Drives the sounds screen through Robolectric while ServiceHost runs the app's services. The
 * tests check what the rows show, how playback follows taps and survives a recreated screen, what
 * the long-press and options menus send, and how a stored repeat mode comes back in the menu. Each
 * test builds the activity and idles the main looper, so the queued service starts and binds run
 * before any assertion. The playing track is then read back through
 * ServiceHost.service(AudioService.class).
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sounds screen as the app runs it (ServiceHost binds the real services): its toolbar and
 * rows, the per-track context menu, and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * setup() runs create, start and resume; the idle after it runs the start and bind tasks
     * ServiceHost posted to the main looper, so the service is connected and the list is filled
     * before a test looks.
     */
    private Audio470303 open() {
        final Audio470303 activity = Robolectric.buildActivity(Audio470303.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that isn't laid out, so a call
     * for an off-screen row fails here; callers ask only for rows 0 to 2.
     */
    private static View row(Audio470303 activity, int position) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The view found by id is cast to TextView, so the id must name a TextView inside the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTitleAndTrackRowsMarkingTheCurrentOne() {
        final Audio470303 activity = open();

        assertEquals("Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The list holds four tracks; row 2 is the one whose title and description are checked.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chirp", text(row(activity, 2), R.id.playlist_item_title));
        assertEquals("A rising chirp", text(row(activity, 2), R.id.playlist_item_description));
        // A fresh start plays the first track, which the list marks
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.playlist_item_current).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 2).findViewById(R.id.playlist_item_current).getVisibility());
        // The controls bar takes the toolbar's color; the ad slot stays empty
        assertEquals(activity.getResources().getColor(R.color.primary), ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void freshScreenLeavesThePlaybackItFindsRunning() {
        // The first screen is kept as a controller so it can later be taken through pause, stop
        // and destroy, as when the user leaves it.
        final ActivityController<Audio470303> first = Robolectric.buildActivity(Audio470303.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks row 2, Chirp, through the activity's handler rather than through a row view.
        first.get().onItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // ServiceHost destroys a service on its last unbind unless the service is still started,
        // so the check below passes only if the service was started as well as bound.
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The second screen must find Chirp playing and keep it, unlike a fresh start, which plays
        // track 0.
        open();
        assertTrue(ServiceHost.service(AudioService.class).isPlaying());
        assertEquals("Chirp", ServiceHost.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void tapPlaysTheRowAndLongPressOffersTheTrackMenu() {
        final Audio470303 activity = open();

        // The click goes through the row's own click handling; the idle then lets the service
        // switch to row 1, Beep.
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beep", ServiceHost.service(AudioService.class).getCurrentItem().title);

        // performLongClick returns true only when the long click was handled, here by showing the
        // context menu as an AlertDialog list.
        assertTrue(row(activity, 2).performLongClick());
        final ListView listView = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final ListAdapter items = listView.getAdapter();
        final List<String> titles = new ArrayList<>();
        // Each entry in the menu dialog's adapter is a MenuItem; titles are collected so that
        // choices are matched by text, not by position.
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // containsAll checks neither order nor extra entries; the title list is the failure
        // message.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share")));

        // The Share choice reaches onContextItemSelected with the row's position
        final int share = titles.indexOf("Share");
        // The found index is passed as both the position and the id of the clicked item.
        listView.performItemClick(listView, share, share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text names Chirp, the long-pressed row, not Beep, which is playing.
        assertEquals("Listening to Chirp", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareInTheOptionsMenuSendsTheNowPlayingText() {
        final Audio470303 activity = open();
        // A fresh start plays track 0, so the shared text must name Bell.
        assertTrue(ServiceHost.service(AudioService.class).isPlaying());

        shadowOf(activity).clickMenuItem(R.id.share);

        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void goToCurrentTrackBringsThePlayingRowIntoViewOrSaysThereIsNone() {
        final Audio470303 activity = open();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        activity.onItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Siren", ServiceHost.service(AudioService.class).getCurrentItem().title);
        // Scrolls back to the top so that Siren's row is out of view before the menu item is used.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layoutManager.findLastVisibleItemPosition() < 3);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 becoming the last fully visible row shows the list scrolled just far enough to
        // bring it in at the bottom.
        assertEquals(3, layoutManager.findLastCompletelyVisibleItemPosition());
        // A toast belongs only to the case with no current track.
        assertNull(ShadowToast.getLatestToast());

        // With the index at -1, the same menu item must show the toast instead; the toast is
        // expected straight from the click, without an idle.
        TrackMenu.playlistOf(activity).setCurrentIndex(-1);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatSubmenuCheckFollowsTheStoredMode() {
        // The repeat mode is stored under key REPEAT_MODE in the preferences file named after
        // AudioActivity before the screen opens, so the menu is first built from the stored value.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        final Audio470303 activity = open();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // After the single-track item is selected, invalidating the menu rebuilds the toolbar's
        // menu; only the new mode may be checked in it.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        final Menu rebuilt = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(rebuilt.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(rebuilt.findItem(R.id.repeat_mode_all).isChecked());
    }
}
