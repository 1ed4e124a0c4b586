package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's details for the track info dialog. The screen holds
 * whichever one is running, so that cancelling the progress dialog can cancel it. Results reach
 * the listener in onPostExecute, on the main thread, and never after the task was cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's tags. A tag the track does not have is null.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year with MediaMetadataRetriever from the source that
     * setSource gives it, and hands them to the listener; a source that cannot be read gives nulls.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {
        private final Listener listener;

        TagTask(final Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source);

        /**
         * Called once the source has been read, or failed to be.
         */
        void done(final Params source) {
        }

        @Override
        protected String[] doInBackground(final Params... sources) {
            String[] tags = null;
            if ((sources != null) && (sources.length > 0) && (sources[0] != null)) {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    this.setSource(retriever, sources[0]);
                    tags = new String[]{
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                    };
                }
                catch (final RuntimeException e) {
                    // The decoder could not read the source: no tags
                    e.printStackTrace();
                }
                finally {
                    try {
                        retriever.release();
                    }
                    catch (final IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                    this.done(sources[0]);
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(final String[] tags) {
            if (this.listener != null) {
                if (tags != null) {
                    this.listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
                }
                else {
                    this.listener.onTrackInfo(null, null, null, null);
                }
            }
        }
    }
}
