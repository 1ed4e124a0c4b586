package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound shipped in the app's assets, from the descriptor AssetManager.openFd
 * gives (the asset is a slice of the package file: its offset and length). The descriptor is
 * closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoTask.Listener listener;

    public AssetMetadataTask(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
        String[] tags = null;
        if ((descriptors != null) && (descriptors.length > 0) && (descriptors[0] != null)) {
            final AssetFileDescriptor descriptor = descriptors[0];
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                tags = readTags(retriever);
            }
            catch (final RuntimeException e) {
                // The decoder could not read the sound: no tags
                e.printStackTrace();
            }
            finally {
                try {
                    retriever.release();
                }
                catch (final IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                try {
                    descriptor.close();
                }
                catch (final IOException e) {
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
