package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound from the app's assets the phone's default ringtone, notification sound or alarm
 * sound: copies it into the shared Ringtones, Notifications or Alarms folder, records it in
 * MediaStore with the matching flag and sets it with RingtoneManager. Broadcasts RINGTONE_SET on
 * success, ERROR when any step fails (both on LocalBroadcastManager, category DEFAULT).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public static final String
            EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String
            BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET",
            BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean set = false;
        if (intent != null) {
            try {
                final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
                final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
                if ((item != null) && (item.uri != null)) {
                    final File file = this.copyAsset(folder, item.uri, type);
                    final Uri uri = this.record(file, item.title, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        set = true;
                    }
                }
            }
            catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the asset folder/name (name alone when there is no folder) into the shared folder of
     * the type, under the asset's file name.
     *
     * @return the copied file.
     */
    private File copyAsset(final String folder, final String name, final int type) throws IOException {
        final String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + name : name;
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to make " + directory);
        }
        final File file = new File(directory, new File(name).getName());
        final InputStream in = this.getAssets().open(assetPath);
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    /**
     * Records the file in MediaStore's audio table, flagged for the type, in place of any row
     * already held for its path.
     *
     * @return the row's uri, or null when MediaStore took no row.
     */
    private Uri record(final File file, final String title, final int type) {
        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (title != null) && (title.length() > 0) ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final ContentResolver resolver = this.getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }

    /**
     * @return the Environment.DIRECTORY_* folder of a RingtoneManager.TYPE_* type.
     */
    private static String getDirectoryType(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
