/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.Loader and keeps the result in a static field. An EXPAND builds a new playlist from
 * that stored one plus four string-array resources, and can then save it. A SAVE writes the stored
 * playlist to a named file. Each stage writes a PlaylistStatus to private shared preferences so
 * other components can poll it, while a CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// handles the requests on a separate worker thread
public class Audio470303_PlaylistManager extends IntentService {

    /**
     * Namespace for every action and broadcast string below; with its trailing dot cut off, it
     * also names the shared preferences file that holds the status.
     */
    private static String ACTION_PREFIX = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.";

    // Actions that can be sent to this service to manage -- load, expand, save
    private static final String 
            ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"  ,
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // send these broadcasts to report the outcome of a request
    private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a LOAD ends without a playlist and without being cancelled; its EXTRA_STATUS tells
     * why, for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Used for save failures, cancellations and requests that lack a filename or a stored
     * playlist; receivers read EXTRA_STATUS to tell these apart.
     */
    private static final String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Request and result extras. The resource ids read as 0 when absent, and a missing max age
     * defaults to one day in the LOAD handler, while zero or less turns the age check off.
     */
    public static final String
            EXTRA_FILENAME              = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
            EXTRA_SAVE_AFTER_EXPANDING  = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID          = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID         = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID   = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID    = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID           = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS                = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS     = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Assigned in onCreate, before any intent is handled, and used by every broadcast in this
     * class.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND handlers; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander so the main thread can reach the work in progress
     * to cancel it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio470303_PlaylistManager.loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio470303_PlaylistManager() {  // call the super constructor to give the worker thread a name
        super("Audio470303_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. Passing 0 as max age makes loadPlaylist skip the
     * stale check, unlike the one-day default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // no max age
        return intent;
    }

    // save the status so that clients can query what we're doing
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the write, and broadcastError reads this field, so callers
        // set the status first and broadcast after.
        this.status = status;
        writeStatus("STATUS", status);
    }

    // store the status in shared preferences
    private void writeStatus(String key, PlaylistStatus status) {
        // The file name is the prefix minus its final dot. commit writes synchronously, so a
        // readStatus call that follows sees the new value.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, so callers that wait for a load also wait for an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Otherwise a
     * Loader wrapping the playlist does the write. Success returns early; an IOException is logged
     * and then falls through to the error status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this loader alone, so a stop during the
            // write does not mark it cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries whatever status was set last, so the caller must call setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for every outcome other than a fresh load, and leaves the reason in the status.
     * A cancelled loader sets no status here, so the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the load starts, so the time spent reading does not count toward the
            // playlist's age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled, no status is set here and null is returned, so the
            // caller reports the cancellation. Ending FAILED without throwing is a load error.
            if (!loader.isCancelled() && loader.state != Playlist.Loader.LoaderState.FAILED) {
                long ageMillis = currentTime - loader.savedTimeMillis;
                // Example: with a one-day limit of 86,400,000 ms and a file saved 90,000,000 ms
                // ago, the age exceeds the limit and the result is STALE. A saved time later than
                // now gives a negative age, which is also treated as stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before the LOAD handler stores it
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.state == Playlist.Loader.LoaderState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread. A loader that is saving is not cancelled, but any pending or
        // running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {  // stop a load that is still pending or running
            if (loader != null && (loader.state == Playlist.Loader.LoaderState.PENDING || loader.state == Playlist.Loader.LoaderState.RUNNING)) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.ExpanderState.PENDING || expander.state == Playlist.Expander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        boolean saveAfterExpanding;

        // if this is a normal intent
        if (intent != null) {
            final String action = intent.getAction();
            // if this is a LOAD request
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers briefly see a load
                // even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long cutoffMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {  // starting to load a file
                    playlist = loadPlaylist(filename, cutoffMillis); // load the playlist from the file
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns because a CANCEL can arrive on the main
                // thread at any point during the load.
                if (cancelled || ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status set inside loadPlaylist is sent as EXTRA_STATUS so receivers can tell
                // a missing file from a stale or unreadable one.
                if (playlist == null) { // nothing could be loaded from the file
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // loaded a playlist from a file
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getLoadedPlaylist gets the new playlist.
                        loadedPlaylist = playlist;  // remember this playlist
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // if this is an EXPAND request
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so this request keeps working on the same input even if the
                // static field is replaced.
                final Playlist inputPlaylist = loadedPlaylist;
                final String inputPlaylistId;
                Playlist expandedPlaylist = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // get the other parameters from the intent extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);  // don't save if we don't know what to call this file
                    // A null filename is not equal to "", so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources(); // retrieve an instance of the resources object
                        if (resources != null) {
                            // The new expander takes the input's id and name. The four fields
                            // below are assigned references, so the expanded playlist shares those
                            // objects with the input.
                            expander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypeNames[] = resources.getStringArray(trackTypesResId);
                                expander.settings = inputPlaylist.settings;
                                expander.metadata = inputPlaylist.metadata;
                                expander.attributes = inputPlaylist.attributes;
                                expander.properties = inputPlaylist.properties;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                } else {  // input playlist is null
                    inputPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }
                // Checked after build because onStartCommand can cancel the expander while the
                // tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {  // succesfully expanded input
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the input playlist here, not the expanded one.
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist before broadcasting, so later SAVE or
                        // EXPAND requests work on the expanded version.
                        loadedPlaylist = expandedPlaylist;  // remember this playlist
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on the same worker thread right away, so the status moves on
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {  // could not expand the input playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }

                // if this is a SAVE request
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                // a CANCEL request is handled in onStartCommand()
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }  // intent != null
    }  // onHandleIntent() method

    /**
     * Runs on the main thread when the intent is delivered, before it is queued for the worker.
     * This lets a CANCEL reach a load or expansion that is already running, which onHandleIntent
     * could not do until that work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if this is a request to cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is flagged by setting its state directly, which loadPlaylist and the
                // LOAD handler then detect through isCancelled.
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy cancelling any loader or expander that
            // is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
