package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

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
     * Reads title, album, artist and year, in that order, from a retriever whose data source is
     * set.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Hands tags read by readTags to the listener; no tags (the source could not be read) gives
     * nulls.
     */
    static void deliverTags(final Listener listener, final String[] tags) {
        if (listener != null) {
            if (tags != null) {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            }
            else {
                listener.onTrackInfo(null, null, null, null);
            }
        }
    }
}
