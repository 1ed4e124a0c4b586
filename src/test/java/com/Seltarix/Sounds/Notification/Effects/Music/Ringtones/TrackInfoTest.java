/*
 * Checks the track info dialog opened from row 0's context menu. It covers an asset whose tags are
 * fed to Robolectric's MediaMetadataRetriever, and a live stream whose statistics come from an
 * HTTP server on loopback. setUp builds the screen and waits until the list has four rows and row
 * 0 is laid out; each test then makes choice 6 on row 0 and waits for the dialog. Fields are read
 * through text(), which also requires each one to be visible.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio470303 activity;

    @Before
    public void setUp() {
        this.activity = Robolectric.buildActivity(Audio470303.class).setup().get();
        final RecyclerView recycler = (RecyclerView) this.activity.findViewById(R.id.recycler);
        assertTrue(ServiceHost.runUntil(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() == 4)
                && (recycler.getLayoutManager().findViewByPosition(0) != null), 5000));
    }

    @Test
    public void assetTagsShown() throws Exception {
        // The source is built from the asset's descriptor, start offset and length, so the tags
        // are found when bell.wav is opened through openFd.
        try (AssetFileDescriptor fd = this.activity.getAssets().openFd("Audio470303/bell.wav")) {
            final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Church Bell");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        TrackMenu.choose(this.activity, 0, 6);
        final View info = this.awaitTrackInfo();
        assertEquals("Church Bell", this.text(info, R.id.title_text));
        assertEquals("Bells", this.text(info, R.id.album_text));
        assertEquals("1999", this.text(info, R.id.year_text));
        // No artist tag is given, so the artist heading, line and text are all hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_line).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The description comes from the track's own entry, not from the file's tags.
        assertEquals("A ringing bell tone", this.text(info, R.id.description_text));
    }

    @Test
    public void liveStreamStatisticsShown() throws Exception {
        // The body wraps the values in HTML and separates them by commas; everything after the
        // sixth comma is the song, so "Band - Song, Live" keeps its own comma.
        final View info = this.streamInfo(200, "<html><body>12,1,40,500,9,128,Band - Song, Live</body></html>");
        final String nl = System.lineSeparator();
        // The title is the item's title, then a blank line, then the song, joined with the
        // platform line separator.
        assertEquals("Night Radio" + nl + nl + "Band - Song, Live", this.text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl + "Max listeners: 500" + nl + "Bitrate: 128 kbps",
                this.text(info, R.id.shoutcast_text));
        assertEquals("Music all night", this.text(info, R.id.description_text));
    }

    @Test
    public void statisticsServerErrorGivesDialogWithoutStatistics() throws Exception {
        // The body would parse, but a 503 status alone must leave out the whole statistics
        // section.
        final View info = this.streamInfo(503, "12,1,40,500,9,128,Band - Song");
        assertEquals("Night Radio", this.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Music all night", this.text(info, R.id.description_text));
    }

    /**
     * Puts a live stream at row 0, served by a SHOUTcast v1 statistics page on loopback that
     * answers with the status and body, and asks for its track info.
     */
    private View streamInfo(final int status, final String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the server answers any other path with 404.
        server.createContext("/7.html", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Passing the byte count sends the body with a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Replaces row 0's item in place with a STREAM item on the server's port before the
            // menu choice is made.
            TrackMenu.playlistOf(this.activity).items.set(0, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
                    "Night Radio", "Music all night", AudioItem.Source.STREAM));
            TrackMenu.choose(this.activity, 0, 6);
            return this.awaitTrackInfo();
        }
        finally {
            // Stopping in finally frees the port even when the wait for the dialog fails.
            server.stop(0);
        }
    }

    private View awaitTrackInfo() {
        // Checking for the title field skips other dialogs, such as the context menu, that may be
        // the latest one before the info dialog shows.
        assertTrue(ServiceHost.runUntil(() -> {
            final Dialog dialog = ShadowDialog.getLatestDialog();
            return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
        }, 5000));
        // Returns the dialog's scroll view, the root that the field lookups search.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private String text(final View view, final int id) {
        final TextView textView = (TextView) view.findViewById(id);
        // A field that is present but hidden fails here rather than being read.
        assertEquals(View.VISIBLE, textView.getVisibility());
        return textView.getText().toString();
    }
}
