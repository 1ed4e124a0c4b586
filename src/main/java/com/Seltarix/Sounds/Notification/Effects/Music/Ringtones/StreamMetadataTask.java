package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the SHOUTcast v1 page /7.html on the stream's host and
 * port. A failure, or an answer other than 200, gives StreamStats.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamStats> {

    /**
     * Receives the statistics; StreamStats.empty() when there are none.
     */
    public interface Listener {
        void onStreamStats(StreamStats stats);
    }

    private final Listener listener;

    public StreamMetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(final String... urls) {
        StreamStats stats = StreamStats.empty();
        if ((urls != null) && (urls.length > 0) && (urls[0] != null)) {
            HttpURLConnection connection = null;
            try {
                final URL streamUrl = new URL(urls[0]);
                final URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
                connection = (HttpURLConnection) statsUrl.openConnection();
                // A SHOUTcast v1 server sends the stream itself, not the page, to a client that
                // does not name itself a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream in = connection.getInputStream();
                    try {
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[1024];
                        int count;
                        while (!this.isCancelled() && ((count = in.read(buffer)) != -1)) {
                            out.write(buffer, 0, count);
                        }
                        stats = StreamStats.parse(out.toString("UTF-8"));
                    }
                    finally {
                        in.close();
                    }
                }
            }
            catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return stats;
    }

    @Override
    protected void onPostExecute(final StreamStats stats) {
        if (this.listener != null) {
            this.listener.onStreamStats(stats);
        }
    }
}
