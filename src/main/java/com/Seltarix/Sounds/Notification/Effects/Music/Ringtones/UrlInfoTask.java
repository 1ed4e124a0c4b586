package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote sound file from its address.
 */
public class UrlInfoTask extends TrackInfoTask.TagTask<String> {

    public UrlInfoTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(final MediaMetadataRetriever retriever, final String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
