/*
 * Checks the playlist layer: the screen's list of shipped tracks, the LOAD, EXPAND and SAVE
 * actions of the Audio470303_PlaylistManager service, and Playlist's own index moves under repeat
 * and shuffle modes. Manager actions are started as service intents, and the main looper is idled
 * to run them. Results are read from the manager's static loaded playlist, its stored status and
 * the local broadcasts that listen() records by name. Loads are preceded by clearing the loaded
 * playlist, so what they return comes from the file and not from an earlier step. The move tests
 * work on a built Playlist directly, with no service.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for the manager's action and broadcast names. Extras use EXTRA instead, which lacks
     * the Audio470303 segment, so the two are not interchangeable.
     */
    private static final String PREFIX = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.";
    private static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private static final String FILE = "Audio470303_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names with PREFIX and "broadcast." removed, in arrival order, filled by listen().
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void screenListsTheShippedTracksAtTheSavedPosition() {
        // commit() writes the saved listIndex 3 synchronously, so the activity finds it while it
        // is being created.
        context.getSharedPreferences("Audio470303", Context.MODE_PRIVATE).edit().putInt("listIndex", 3).commit();
        final Audio470303 activity = Robolectric.buildActivity(Audio470303.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView list = activity.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        assertEquals(Arrays.asList("Bell", "Beep", "Chirp", "Siren"), titles);
        // A first visible row past 0 shows the list opened scrolled toward the saved index rather
        // than at the top.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertFalse(Playlist.isExpandable(activity));
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFilesApart() throws Exception {
        listen();
        new Playlist.Loader(expander().build()).save(context, FILE);
        // 86400000 ms is one day. A file saved a moment ago is well inside that, so the status is
        // FRESH, with one PLAYLIST_LOADED broadcast and the four shipped items.
        load(86400000L);
        assertEquals(PlaylistStatus.FRESH, Audio470303_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(4, Audio470303_PlaylistManager.getLoadedPlaylist().size());

        final File file = new File(context.getFilesDir(), FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dating the save by 90000000 ms, which is 25 hours, puts it past the one-day limit,
        // so the next load reports STALE.
        json.put("savedTimeMillis", System.currentTimeMillis() - 90000000L);
        write(file, json.toString());
        assertStatusAfterLoad(86400000L, PlaylistStatus.STALE);
        // a max age of 0 (the manager's own load intent) skips the age check
        context.startService(Audio470303_PlaylistManager.buildLoadIntent(context, FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.FRESH, Audio470303_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // Text that is not JSON gives ERROR_LOADING, and a deleted file gives NOT_FOUND. Both send
        // only PLAYLIST_NOT_LOADED and leave no playlist loaded.
        write(file, "{not json");
        assertStatusAfterLoad(86400000L, PlaylistStatus.ERROR_LOADING);
        assertTrue(file.delete());
        assertStatusAfterLoad(86400000L, PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandWithSaveThenLoadGivesTheSameItemsAndModesBack() {
        listen();
        // A playlist with only its path set is put in place as the loaded one before EXPAND runs.
        final Playlist.Expander seed = new Playlist.Expander(context);
        seed.path = "Audio470303/playlist_0";
        Audio470303_PlaylistManager.setLoadedPlaylist(seed.build());
        final Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Audio470303_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470303_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470303_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470303_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470303_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        context.startService(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // With SAVE_AFTER_EXPANDING the manager expands, then writes FILE, broadcasting in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        final Playlist expanded = Audio470303_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio470303", expanded.folder);
        assertEquals("Bell", expanded.getItem(0).title);

        // Reloading from FILE must give back equal items and the same id, with the default
        // SEQUENTIAL mode.
        Playlist loaded = loadAfresh();
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.id, loaded.id);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);

        // changed modes and order of the manager's playlist survive a SAVE and LOAD too
        final Playlist changed = loaded;
        changed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        changed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() makes a new shuffleOrder, and the reload must return that order exactly, along
        // with both modes and current index 2.
        changed.shuffle();
        changed.setCurrentIndex(2);
        context.startService(new Intent(PREFIX + "action.SAVE", null, context, Audio470303_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        loaded = loadAfresh();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(changed.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        // Item 3 keeps its ASSET source across the round trip.
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(3).source);
    }

    @Test
    public void automaticAdvanceObeysTheRepeatModeAndManualSkipWraps() {
        final Playlist playlist = expander().build();
        playlist.setCurrentIndex(3);
        // From index 3, the last, an automatic advance under OFF returns false and stays put,
        // while a manual skip wraps to 0. Under ONE_TRACK an automatic advance stays on 0, but a
        // manual one still goes to 1. Under ALL_TRACKS an automatic advance wraps from 3 to 0, and
        // previous from 0 wraps to 3.
        assertFalse(playlist.moveToNext(Playlist.Advance.AUTOMATIC)); // OFF stops after the last
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistFollowsItsShuffleOrder() {
        final Playlist.Expander expander = expander();
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Playlist playlist = expander.build();
        // A sorted copy equal to 0, 1, 2, 3 shows the built shuffle order holds each of the four
        // indices once.
        final List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

        // With play order 2, 0, 3, 1 and current 2 (first), next gives 0. Previous twice goes from
        // 0 to 2, then wraps to 1, the last in order, where an automatic advance under OFF fails.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(2);
        assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.Advance.AUTOMATIC)); // 1 is last in play order
    }

    private Playlist.Expander expander() {
        // Built from the same four resource arrays the EXPAND test passes as extras, so both paths
        // see the shipped tracks in one order.
        final Playlist.Expander expander = new Playlist.Expander("Audio470303/playlist_0", "Sounds");
        expander.setTracks(context.getResources().getStringArray(R.array.Audio470303_track_files), context.getResources().getStringArray(R.array.Audio470303_track_titles),
                context.getResources().getStringArray(R.array.Audio470303_track_descriptions), context.getResources().getStringArray(R.array.Audio470303_track_types));
        return expander;
    }

    private void listen() {
        final IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it lists every category the intent carries, so
        // DEFAULT is added beside the five actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips PREFIX and "broadcast." so the list holds bare names such as
                // PLAYLIST_LOADED.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /**
     * Sends LOAD for FILE with the given maximum age, then idles so the manager's work and
     * broadcasts finish before returning.
     */
    private void load(long maxAgeMillis) {
        context.startService(new Intent(PREFIX + "action.LOAD", null, context, Audio470303_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStatusAfterLoad(long maxAgeMillis, PlaylistStatus expected) {
        // Clearing the loaded playlist and the recorded broadcasts first means the null playlist
        // and the single PLAYLIST_NOT_LOADED seen afterward come from this load alone.
        Audio470303_PlaylistManager.setLoadedPlaylist(null);
        broadcasts.clear();
        load(maxAgeMillis);
        assertEquals(expected, Audio470303_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts);
        assertNull(Audio470303_PlaylistManager.getLoadedPlaylist());
    }

    private Playlist loadAfresh() {
        // Clears the manager's playlist so the one returned is read from FILE, under a one-day age
        // limit.
        Audio470303_PlaylistManager.setLoadedPlaylist(null);
        load(86400000L);
        return Audio470303_PlaylistManager.getLoadedPlaylist();
    }

    private static void write(File file, String text) throws Exception {
        // FileOutputStream truncates the file, so text replaces its old contents entirely.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
