/*
 * Runs the set-as-sound flow end to end. Choices on the screen's rows start SetRingtoneService,
 * which ServiceHost runs, and the outcome is read from local broadcasts, RingtoneManager's
 * defaults and an in-memory provider registered under the MediaStore authority. setUp installs
 * that provider and a receiver that records each broadcast action in order, so tests can wait on
 * the list's size with ServiceHost.runUntil, which also idles the main looper. One test denies the
 * write-settings app op to check that the app asks for the settings screen instead. Another starts
 * the service directly with an asset that isn't there.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Holds the broadcast actions in arrival order; JUnit makes a new test instance for each test,
     * so the list starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaRows media;

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted, because assertDefault expects the copies under the
        // public storage directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setupContentProvider registers MediaRows for MediaStore's authority, so inserts made
        // through MediaStore URIs land in media.rows, where assertDefault reads them.
        this.media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // Both of the service's result actions are recorded, success and error, so a failure shows
        // up in the list instead of as a timeout.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                SetRingtoneTest.this.broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void ringtoneAndAlarmSetFromRows() throws Exception {
        // Grants the storage permission so that the copy can be written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio470303 activity = this.startScreen();
        // Choice 1 on row 0 and choice 3 on row 1: the assertions below expect Bell as the
        // ringtone and Beep as the alarm.
        TrackMenu.choose(activity, 0, 1);
        TrackMenu.choose(activity, 1, 3);
        // Two starts must give two broadcasts; runUntil idles the main looper so that the service
        // work runs, and gives up after five seconds.
        assertTrue(ServiceHost.runUntil(() -> this.broadcasts.size() == 2, 5000));
        // Both broadcasts must be the success action, so neither start ended in BROADCAST_ERROR.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET), this.broadcasts);

        this.assertDefault(activity, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        this.assertDefault(activity, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "beep.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsAsksForSettingsScreen() {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED for the write-settings op on this app's uid and package makes the app's
        // write-settings check fail, so the row choice must lead to the permission dialog.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        final Audio470303 activity = this.startScreen();
        TrackMenu.choose(activity, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must open the system write-settings screen for this app, with the
        // data package:<name>.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        // Nothing was set: no broadcast arrived and there is no default ringtone.
        assertTrue(this.broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetEndsInError() {
        // An explicit component of the app's package, so ServiceHost runs the real service;
        // gone.wav is not among the assets in folder Audio470303.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio470303");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        RuntimeEnvironment.getApplication().startService(intent);
        assertTrue(ServiceHost.runUntil(() -> !this.broadcasts.isEmpty(), 5000));
        // The first broadcast must be the error, and the notification default must stay unset.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, this.broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
    }

    private Audio470303 startScreen() {
        final Audio470303 activity = Robolectric.buildActivity(Audio470303.class).setup().get();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until there are four rows and row 1 is laid out, since the choices are made on
        // rows 0 and 1.
        assertTrue(ServiceHost.runUntil(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() == 4)
                && (recycler.getLayoutManager().findViewByPosition(1) != null), 5000));
        return activity;
    }

    /** The default sound of the type is the row that MediaStore holds for the copy of the asset. */
    private void assertDefault(final Context context, final int type, final String directory, final String name, final String flag) throws Exception {
        // The default is a content URI ending in the id that MediaRows.insert handed out, so
        // parseId leads back to the stored row.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        final ContentValues row = this.media.rows.get(ContentUris.parseId(uri));
        // The expected copy is the asset's file name placed directly in the public directory for
        // the type.
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // getAsBoolean returns null when the flag was not stored, and unboxing that null fails the
        // test with a NullPointerException.
        assertTrue(row.getAsBoolean(flag));
        // The copy must match the asset byte for byte; the app's assets sit under Audio470303/.
        try (InputStream in = context.getAssets().open("Audio470303/" + name)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /** Stands in for the device's MediaStore: its audio rows, in memory. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are keyed by the id that insert hands out.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            // Ids follow insert order: the first insert gets 1, the second 2; delete removes
            // nothing, so an id is never reused.
            final long id = this.rows.size() + 1;
            // Stores a copy of the values, so later changes to the caller's ContentValues don't
            // alter the stored row.
            this.rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        /**
         * Only insert keeps data; delete and update report no rows changed, and query and getType
         * return null.
         */
        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
            return null;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
            return 0;
        }
    }
}
