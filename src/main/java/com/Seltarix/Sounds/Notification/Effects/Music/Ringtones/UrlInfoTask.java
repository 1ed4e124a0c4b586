package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote sound file from its address.
 */
public class UrlInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public UrlInfoTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        String[] tags = null;
        if ((urls != null) && (urls.length > 0) && (urls[0] != null)) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                tags = readTags(retriever);
            }
            catch (final RuntimeException e) {
                // The address could not be read: no tags
                e.printStackTrace();
            }
            finally {
                try {
                    retriever.release();
                }
                catch (final IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return tags;
    }

    @Override
    protected void onPostExecute(final String[] tags) {
        deliverTags(this.listener, tags);
    }
}
