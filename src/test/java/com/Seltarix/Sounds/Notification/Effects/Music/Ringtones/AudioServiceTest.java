/*
 * Drives the sounds screen Audio470303 and AudioService together under Robolectric, with the main
 * looper paused, so each click, tap or intent is followed by idle() or advance() to run what it
 * queued. Each test starts from launch(), with the first track already playing, and checks the
 * service's state beside the screen's labels and buttons. Track lengths are read back from
 * ShadowMediaPlayer through lengthOf, so clock advances land just past a track's end without fixed
 * times. Row taps, button clicks, notification actions and started intents are the ways the tests
 * reach the service.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the sounds screen and AudioService, as ServiceHost runs it. The tracks are
 * bell, beep, chirp and siren (0 to 3); ServiceHost tells the MediaPlayer each sound's length.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix joined to the service's action and extra names, as in P +
     * "audio.action.PLAY".
     */
    private static final String P = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.";

    private Audio470303 activity;
    private AudioService service;

    /** A fresh start: the first track plays once the service is bound. */
    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume. idle() then runs what those
        // posted, binding the service and starting the first track, before the service is fetched.
        this.activity = Robolectric.buildActivity(Audio470303.class).setup().get();
        idle();
        this.service = ServiceHost.service(AudioService.class);
        assertTrue(this.service.isPlaying());
        assertEquals("Bell", this.service.getCurrentItem().title);
    }

    @Test
    public void tapOnRowPlaysThatTrackAndShowsItsTitleAndPauseButton() throws IOException {
        this.tapRow(2);

        assertTrue(this.service.isPlaying());
        assertEquals("Chirp", this.service.getCurrentItem().title);
        assertEquals(lengthOf("chirp.wav"), this.service.getDuration()); // chirp.wav is what the player holds
        assertEquals("Chirp", this.text(R.id.track_title));
        // The total-time label is the player's duration passed through TimeFormatter, so the label
        // and the player must agree for this to match.
        assertEquals(TimeFormatter.format(lengthOf("chirp.wav")), this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseKeepsThePositionAndBlinksTheTimeThenPlayResumes() {
        // Advancing 600 ms of looper time lets Bell play that long, so the paused position must be
        // at least 600.
        advance(600);
        this.click(R.id.pause);
        final int pausedAt = this.service.getCurrentPosition();
        assertTrue(this.service.isPaused());
        assertTrue(pausedAt >= 600);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());

        // 500 ms later the current-time label is in its hidden blink phase, while the position
        // stays where pause left it.
        advance(500);
        assertEquals(View.INVISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(pausedAt, this.service.getCurrentPosition());

        this.click(R.id.play);
        assertTrue(this.service.isPlaying());
        assertEquals("Bell", this.service.getCurrentItem().title);
        assertTrue(this.service.getCurrentPosition() >= pausedAt); // resumed, not restarted
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAtTheListEnds() {
        this.click(R.id.prev); // first -> last
        assertEquals("Siren", this.service.getCurrentItem().title);
        assertTrue(this.service.isPlaying());
        assertEquals("Siren", this.text(R.id.track_title));

        this.click(R.id.next); // last -> first
        assertEquals("Bell", this.service.getCurrentItem().title);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void lastTrackEndStopsWithRepeatOffAndWrapsWithAllTracks() throws IOException {
        this.click(R.id.prev); // Siren, the last track
        // Running 100 ms past Siren's length ends it. With repeat off nothing follows, so the
        // service stops, leaves the foreground and the play button returns.
        advance(lengthOf("siren.wav") + 100);
        assertTrue(this.service.isStopped());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(this.service).isForegroundStopped());

        this.click(R.id.indicator_repeat); // ONE_TRACK
        this.click(R.id.indicator_repeat); // ALL_TRACKS
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        // Row 3 is Siren again. Under ALL_TRACKS its end wraps to Bell and playback goes on.
        this.tapRow(3);
        advance(lengthOf("siren.wav") + 100);
        assertTrue(this.service.isPlaying());
        assertEquals("Bell", this.service.getCurrentItem().title);
    }

    @Test
    public void trackEndWithRepeatOneTrackPlaysItAgain() throws IOException {
        this.click(R.id.indicator_repeat); // ONE_TRACK
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
        // This runs 200 ms past Bell's end. Under ONE_TRACK the same track starts over, so its
        // position is back near the start, under half its length.
        advance(lengthOf("bell.wav") + 200);
        assertTrue(this.service.isPlaying());
        assertEquals("Bell", this.service.getCurrentItem().title);
        assertTrue(this.service.getCurrentPosition() < lengthOf("bell.wav") / 2); // a new run of the same track
    }

    @Test
    public void notificationReopensTheScreenFromNotificationAndItsActionsReachTheService() throws Exception {
        // The foreground notification carries Bell's title and a content intent back to
        // Audio470303 with fromNotification set. Its action at index 1 pauses and the one at index
        // 2 skips to the next track.
        final Notification notification = shadowOf(this.service).getLastForegroundNotification();
        assertEquals("Bell", shadowOf(notification).getContentTitle().toString());

        final Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio470303.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        notification.actions[1].actionIntent.send(); // pause
        idle();
        assertTrue(this.service.isPaused());
        // The notification is fetched again, so the next action comes from the one shown after the
        // pause. Next from Bell gives Beep and resumes playing.
        shadowOf(this.service).getLastForegroundNotification().actions[2].actionIntent.send(); // next
        idle();
        assertEquals("Beep", this.service.getCurrentItem().title);
        assertTrue(this.service.isPlaying());
    }

    /** A PLAY for a playlist the service does not hold loads it first, then plays TRACK_INDEX. */
    @Test
    public void playNamingAnotherPlaylistLoadsItThenPlaysTheTrack() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        // A two-track list with id Other/list is built and saved to other.json, under the same
        // asset folder lengthOf reads the shipped sounds from.
        final Playlist.Expander config = new Playlist.Expander("Other/list", "Other");
        config.state = Playlist.Expander.ExpanderState.STATIC;
        config.setTracks(new String[]{"beep.wav", "siren.wav"}, new String[]{"B", "S"}, new String[]{"", ""}, new String[]{"asset", "asset"});
        final Playlist other = config.build();
        other.folder = "Audio470303";
        new Playlist.Loader(other).save(context, "other.json");

        final Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Other/list");
        // The PendingIntent wraps the manager's load intent for other.json and is handed to the
        // service with the PLAY request.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, Audio470303_PlaylistManager.buildLoadIntent(context, "other.json"), 0));
        context.startService(play);

        // TRACK_INDEX 1 in [beep.wav as B, siren.wav as S] is S. So S playing under id Other/list
        // shows the list was loaded before the index was applied.
        assertTrue(ServiceHost.runUntil(() -> this.service.isPlaying() && "S".equals(this.service.getCurrentItem().title), 5000));
        assertEquals("Other/list", this.service.getPlaylist().id);
        assertEquals("S", this.service.getCurrentItem().title);
    }

    @Test
    public void unplayableTrackStopsAndShowsTheError() {
        final String uri = "http://127.0.0.1:9/missing.mp3";
        // Setting this data source on a shadowed MediaPlayer now throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no route"));
        this.service.getPlaylist().items.add(new AudioItem(uri, "Remote", "", AudioItem.Source.REMOTE));
        final Intent play = new Intent(this.service.getPlayAction(), null, this.activity, AudioService.class);
        // The added item follows the four shipped tracks, so its index is 4.
        play.putExtra(P + "extra.TRACK_INDEX", 4);
        this.activity.startService(play);
        idle();

        assertTrue(this.service.isStopped());
        // After the failure the service is stopped, and the title label shows the error text built
        // from the item's title.
        assertEquals("Unable to play Remote", this.text(R.id.track_title));
    }

    /** The length the MediaPlayer was told for a sound asset. */
    private static int lengthOf(final String file) throws IOException {
        // getMediaInfo looks media info up by DataSource, so the key is built from the asset's
        // descriptor, start offset and length. try-with-resources closes the descriptor afterward.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio470303/" + file)) {
            return ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength())).duration;
        }
    }

    private void tapRow(final int position) {
        final RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Scrolling alone does not create the row. Measure and layout at the list's current size
        // bind holders near the scrolled position; without them findViewHolderForAdapterPosition
        // has no holder to return.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        idle();
    }

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(final long millis) {
        // Moves the main looper's clock forward by millis, running each task that falls due on the
        // way. This is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
