package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound shipped in the app's assets, from the descriptor AssetManager.openFd
 * gives (the asset is a slice of the package file: its offset and length). The descriptor is
 * closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetMetadataTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    void done(final AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
