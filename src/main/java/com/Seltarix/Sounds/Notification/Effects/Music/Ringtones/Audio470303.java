/*
 * An Android screen that lists audio tracks and controls a separately bound playback service and a
 * separately bound download-cache service, mostly by sending them intents and partly by calling
 * them directly. It also lets the user set a track as ringtone, notification or alarm sound.
 * onCreate builds the controls and gets a playlist in one of two ways: it builds a static playlist
 * from resource arrays, or it asks a playlist manager service to load a stored one, which later
 * arrives through the manager's local broadcasts. onStart binds both services and registers three
 * local broadcast receivers, and onStop reverses each of these steps. When the cache service
 * connects, a background task makes each item's cache record agree with the files on external
 * storage and with the track the playback service is playing, then redraws the list. Shuffle and
 * repeat choices are stored in a shared preferences file and are read before any playlist or
 * service value.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio470303 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {
    private static boolean enabled = true;

    //
    // Inner Classes
    //

    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync just before execute. The worker thread reads the activity's
         * playlist, both service references and isCachedFileAvailable through this field, and
         * onPostExecute reaches the list adapter through it.
         */
        Audio470303 activity;

        /**
         * Walks the playlist on a worker thread and corrects each item's cache record in the cache
         * service. A record can be stale because a file was deleted or restored outside the app,
         * or because the playback service moved to another track. Returns true when any record was
         * changed. Cancelling the task stops the walk before the next item.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Every branch below that changes a cache record sets this flag, so onPostExecute
            // redraws the list only when something changed.
            boolean updateUi = false; // Presume no changes

            Playlist playlist = this.activity.playlist; // The playlist being cached, if any

            // Nothing is checked unless a playlist and a bound cache service both exist. The
            // playback service is optional: it only decides which of the two loops below runs.
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                boolean externalStorageAvailable = false; // Presume external storage may be unavailable
                {
                    // Check the media state because we need to know whether cached files can still be on the external storage
                    String mediaState = Environment.getExternalStorageState();
                    // A read-only mount still counts as available, because cached files only need
                    // to be read here. For example, MEDIA_MOUNTED_READ_ONLY gives true, while an
                    // unmounted or removed card gives false, and then every stored item fails the
                    // storageValid checks below.
                    if (Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState)) {
                        externalStorageAvailable = true;
                    }
                }

                // Connectivity is sampled once per run. When offline, items that are QUEUED keep
                // their status and are not handed to queueDownload in this pass.
                boolean connected = ConnectivityChecker.isConnected();

                // With the playback service bound, the first loop also corrects the PLAYING,
                // STREAMING and PAUSED markers. Without it, the second loop only compares records
                // with the disk.
                if (this.activity.audioService != null) {
                    // When the service holds a different playlist, playingItem becomes
                    // AudioItem.none(). playlistIsPlaying is also false then, so no item here is
                    // treated as the one playing.
                    boolean playlistIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist()); // Get whether this playlist is the one currently playing
                    AudioItem playingItem = (playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.none()); // Get the item that is playing or streaming

                    int count = this.activity.playlist.size(); // Avoid recomputing the playlist size
                    // The loop checks isCancelled on every pass, so cancel(true) from onStop or
                    // from a newer startCacheSync ends the walk between two items.
                    for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i); // Get the item at the given index
                        if (item != null) {
                            String itemUri = item.uri; // Get the item's URI

                            boolean itemIsPlaying = false; // Presume this is not the playing URI
                            // Both URIs go through AudioItem.stripFragment and are then compared
                            // ignoring case. For example, two URIs that differ only in letter case
                            // still mark the item as the one playing.
                            if ((playingItem != null) && (item.uri != null) && (playingItem.uri != null)) { // Have URIs?
                                String strippedItemUri = AudioItem.stripFragment(item.uri);
                                String strippedPlayingUri = AudioItem.stripFragment(playingItem.uri);
                                itemIsPlaying = strippedItemUri.equalsIgnoreCase(strippedPlayingUri);
                            }

                            // Only items that already have a cache record are checked; items with
                            // no record are left alone.
                            if (this.activity.audioCacheService.isInCache(itemUri)) {
                                // Cache status may have changed because user could have externally
                                // deleted or restored the on-disk cached file

                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri); // Get the cache item for the given URI
                                // Four outcomes: in storage with the file present means no change;
                                // in storage but missing or unmounted means disabled; not in
                                // storage but DOWNLOADED with the file present means enabled
                                // again; DOWNLOADED with no file means the status goes back to
                                // NONE.
                                if (cacheItem.inStorage) {
                                    // Item is in storage cache
                                    boolean storageValid = externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!storageValid) {
                                        // File is not available externally, even though it exists in our metadata
                                        this.activity.audioCacheService.setEnabled(itemUri, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Item is not in the storage cache
                                    boolean storageValid = externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (storageValid) {
                                        this.activity.audioCacheService.setEnabled(itemUri, true); // File still exists in external storage, so move it into the storage cache
                                    }
                                    else {
                                        // File does not exist externally
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE); // Change status back to none
                                    }
                                    // Both DOWNLOADED outcomes change the record, so the list is
                                    // redrawn in either case.
                                    updateUi = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status; // Status of the item in the cache
                                // A QUEUED item goes back to the download queue only while
                                // connected, and only if it is cacheable and not a live stream.
                                // The same test guards the download choices in the context menu.
                                if (connected && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        // Item is queued for download and we are connected
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING) ||
                                    (cacheStatus == CacheItem.Status.STREAMING)) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    // This clears a marker left behind after playback moved on or
                                    // switched playlists.
                                    if (!playlistIsPlaying || !itemIsPlaying) {
                                        // Item is marked as playing but is not the item being played
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The service's current item takes its marker from the live player:
                            // PLAYING, or STREAMING while streaming, or PAUSED. If the player is
                            // neither playing nor paused, continue skips the item and its record
                            // keeps its status.
                            if (playlistIsPlaying && itemIsPlaying) {
                                // This item is the current item in the audio service
                                CacheItem.Status updatedStatus = CacheItem.Status.PLAYING; // Presume it is playing
                                if (!this.activity.audioService.isPlaying()) {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    updatedStatus = CacheItem.Status.PAUSED; // Paused
                                }
                                else if (this.activity.audioService.isStreaming()) {
                                    updatedStatus = CacheItem.Status.STREAMING; // Streaming
                                }

                                this.activity.audioCacheService.setStatus(itemUri, updatedStatus);
                                updateUi = true;
                            }
                        }
                    }
                }
                else {
                    // Audio service is not available, so simply verify the on-disk status for each item

                    int count = this.activity.playlist.size(); // Avoid recomputing the playlist size
                    // Same disk check as in the first loop, but no playing markers are touched
                    // because there is no service to ask.
                    for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i); // Get the item at the given index
                        if (item != null) {
                            String itemUri = item.uri; // Get the item's URI

                            if (this.activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri); // Get the cache item for the given URI
                                if (cacheItem.inStorage) {
                                    // Item is in storage cache
                                    boolean storageValid = externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (storageValid) {
                                        // The file is present, so the record is already correct:
                                        // skip it without setting updateUi.
                                        continue;
                                    }
                                    // File is not available externally, even though it exists in our metadata
                                    this.activity.audioCacheService.setEnabled(itemUri, false);
                                }
                                else {
                                    // Records that are neither in storage nor DOWNLOADED have no
                                    // file on disk to check.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    // Item is not in the storage cache
                                    boolean storageValid = externalStorageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (storageValid) {
                                        this.activity.audioCacheService.setEnabled(itemUri, true); // File still exists in external storage, so move it into the storage cache
                                    }
                                    else {
                                        // File does not exist externally
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE); // Change status back to none
                                    }
                                }
                                // Reached only after one of the branches above changed the record.
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // onPostExecute receives this value on the main thread.
            return updateUi;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so it may touch the RecyclerView adapter directly.
         */
        @Override
        protected void onPostExecute(Boolean updateUi) {
            // A cancelled run never redraws. The run that replaced it, or the next onStart cycle,
            // will do the redraw if it is needed.
            if (!this.isCancelled() && updateUi) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * At most one reconciliation run is tracked. startCacheSync cancels the previous run before
     * starting a new one, and onStop cancels the run and drops it.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Builds the controls and list, restores saved dialog and title state, and then decides how
     * the playlist is obtained. The views and layout manager must exist before refreshList
     * attaches an adapter. The saved state must be read before the playlist decision, because a
     * restored track-info dialog changes the validity passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here because onStart registers all three receivers on this manager and onStop
        // unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up title
        this.setToolbarTitle(R.string.Audio470303_activity_title);

        // Inflate the music controls into their ViewStub
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. With View.NO_ID as the inflated id,
        // the inflated root keeps whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up control buttons
        if (this.playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons switches their
            // visibility later. The other buttons only need their click listener, and every button
            // leads to onClick.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up recyclerView
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // full relayout of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get the index of this activity
        if (this.activityIndex == -1) {
            // Finds this screen's position in the resource list of screen class names, matching
            // the app package name plus '.' plus each entry against the runtime class name. For
            // example, with entries {"Main", "Audio470303"} and a matching package, i ends at 1.
            // The index is later given to AppInfo.getAppName for share text.
            final String[] activityListClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
            final String className = this.getClass().getName();
            final String packageName = this.getPackageName() + '.';
            int i = 0;
            int length = activityListClassNames.length;
            for (; i < length; ++i) {
                if (className.equals(packageName + activityListClassNames[i])) {
                    break;
                }
            }
            // The loop ran to the end without a match, so -1 marks the screen as not listed.
            if (i == length) {
                i = -1;
            }
            this.activityIndex = i;
        }

        // Parse the saved instance, if any
        boolean gettingTrackInfo = false;
        // Reads back the keys written by onSaveInstanceState. A key renamed in one method must be
        // renamed in the other too, or the value silently returns its default.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the "getting track info" progress dialog was up. The flag
            // set here makes the playlist load below use a validity of 0.
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored status text goes straight into the title view, so the title
                // survives rotation before any service broadcast arrives.
                this.setTrackTitle(this.statusText); // Set track title
            }

            // The spinner request and the refresh action's visibility are restored so that
            // onCreateOptionsMenu can rebuild the menu in the same state.
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Parse the intent, if any
        boolean startFromNotification = false; // Assume not starting from notification
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is played once, either in
            // refreshList or when the playback service connects, and then reset to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from the notification
        this.pendingAutoPlay = (savedInstanceState == null) && !startFromNotification;

        // When the manager is not already loading, the playlist source is decided now. Otherwise a
        // load started earlier is in progress, and only its state is reflected.
        if (!Audio470303_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this); // Get whether the playlist can be expanded

            if (this.playlistExpandable) {
                this.refreshAction = true; // Turn on the refresh action
                // background is false while track info is shown or being fetched.
                final boolean background = !this.showingTrackInfo && !gettingTrackInfo;
                // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms. The value 0 is sent instead
                // while a track-info dialog is being restored.
                final int validityMillis =
                    background
                        ? (24 * 60 * 60 * 1000) // 24h in milliseconds
                        : 0;
                this.loadPlaylist(validityMillis); // Run the playlist manager service to load the playlist
            }
            else {
                // Load the static playlist
                Playlist.Expander config = new Playlist.Expander(this);
                config.path = "Audio470303/playlist_0";
                config.state = Playlist.Expander.ExpanderState.STATIC;
                Resources resources = this.getResources();
                config.setTracks(resources.getStringArray(R.array.Audio470303_track_files), resources.getStringArray(R.array.Audio470303_track_titles), resources.getStringArray(R.array.Audio470303_track_descriptions), resources.getStringArray(R.array.Audio470303_track_types));
                config.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The effective modes are used, so stored shuffle and repeat preferences apply to
                // a freshly built static playlist.
                config.shuffleMode = this.getEffectiveShuffleMode();
                config.repeatMode = this.getEffectiveRepeatMode();
                config.activityClassName = getClass().getName();
                this.playlist = config.build();

                // Attaches the adapter, restores the saved scroll row, runs any pending auto-play
                // and starts the cache sync.
                this.refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here. On recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                this.refreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio470303_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case startRefreshAnimation only
                // records the request for onCreateOptionsMenu to act on.
                this.startRefreshAnimation(); // Start animation
            }
        }

        // Adjust volume when user press volume buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Save device rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is stored in displayRotation.
            this.displayRotation = display.getRotation();
        }

        // Set up theme colors
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio470303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screen can be reached only when the material theme is in use.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the toolbar colors are known. -1 as primaryColor leaves the controls bar
     * background unchanged. textColor is handed to applyThemeColors, which resolves a color from
     * the theme when textColor is -1.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
        // Set the background of the controls toolbar
        if (primaryColor != -1) {
            this.accentColor = primaryColor;
            final LinearLayout controlsToolbar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsToolbar != null) {
                controlsToolbar.setBackgroundColor(this.accentColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items.
     * refreshMenuItem is captured so startRefreshAnimation and stopRefreshAnimation can swap its
     * action view later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareVisible) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an animation was requested
        // before the menu existed, startProgressWhenActionReady is set and it starts now.
        if (this.refreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            // Without the refresh action the item is removed and refreshMenuItem is nulled, so the
            // animation methods do nothing with a stale item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked items always follow the effective modes.
     * Any shuffle mode other than SEQUENTIAL checks the "on" item. The repeat item starts at "off"
     * and moves to single or all only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices are applied and then reported as unhandled, so super also sees them. Repeat
     * choices are applied only when a playlist exists; otherwise super gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true; // Presume handled by default

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls only to a valid current index. With no playlist or index -1, a toast
                // explains that there is no current track.
                if ((this.playlist != null) && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The scroll row is saved first so that the reloaded list can return to it.
                this.saveScrollPosition();
                this.startPlaylistExpand(); // Restart expanding playlist
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;

            // The share text is built in order. First the service's now-playing title, unless it
            // is the no_track placeholder, followed by the item's URI when the item is a URL.
            // Otherwise a description of the playlist's selected item. Otherwise the app name.
            case R.id.share:
                // Get the item that is currently playing
                String nowPlaying = "";

                if ((this.audioService != null) && this.audioService.isActive()) {
                    String audioServiceTitle = this.audioService.getNowPlayingText();
                    if ((audioServiceTitle != null) && (audioServiceTitle.length() > 0) && !audioServiceTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, audioServiceTitle);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        // Example: title "Song" with a URL item whose uri is U gives
                        // listening_to("Song") + " " + U.
                        nowPlaying += playingItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlaying = this.describeItem(this.playlist.getCurrentItem()); // Use the selected item in the playlist
                }

                if (nowPlaying.length() == 0) {
                    // The app name comes from the activityIndex computed in onCreate.
                    final String appName = AppInfo.getAppName(this, this.activityIndex);
                    nowPlaying = this.getString(R.string.listening_to, appName); // Use the name of the application
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(intent);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action is sent as an explicit service intent. Without a bound
                    // service, nothing happens.
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // A handled choice short-circuits, so super sees only the items left unhandled above.
        return handled || super.onOptionsItemSelected(item);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases "Audio" and adds a suffix, which gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
     * and registers the three receivers that are not already registered. Then it redraws the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the user's preferred player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindRequested) {
            // bindRequested marks a bind in flight, so a second onStart before the connection
            // arrives does not bind again.
            this.bindRequested = true;

            final Intent startServiceIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!this.cacheServiceBound) {
            final Intent cacheServiceIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class);
            // The bindService result becomes the bound flag, so a failed bind leaves it false and
            // onStop does not try to unbind.
            this.cacheServiceBound = this.bindService(cacheServiceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcast messages
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // The services may not be connected yet. Then this shows the idle state, and
        // audioConnection calls it again once connected.
        this.refreshPlaybackUi(); // Update UI to reflect current playback state
    }

    /**
     * Reverses onStart in this order: save the expandable playlist, cancel the sync task, unbind
     * both services, unregister the receivers, drop cached views and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is already saving it
        if (this.playlistExpandable && ! Audio470303_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Stop playlist synchronization if running
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true /* mayInterruptIfRunning */);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again. The audioService reference
            // itself is kept until onDestroy.
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            // With the reference dropped, PlaylistCacheTask, the context menu and the cache
            // choices treat the cache service as absent until it is bound again.
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear track title text view
        this.trackTitleView = null;

        // Clear progress bar
        this.progressBar = null;

        // Clear animation state
        this.stopRefreshAnimation();
    }


    /**
     * Writes the keys that onCreate reads back, so the two must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Update the track info scroll position, if visible
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview); // Get the scroll view
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY(); // Get the scroll position for the scroll view
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY); // Save the Y coordinate of the scroll position of the dialog
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText); // Save status text
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Whether this activity is being retained across a configuration change.
     */
    private boolean retainedInstance;

    /**
     * Sets retainedInstance, which onPause resets to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveScrollPosition(); // Save the first visible item position

        this.retainedInstance = false;
    }

    /**
     * Attaches a new adapter or hands the current playlist to the existing one, scrolls to the
     * saved row, runs a pending auto-play if the playback service is bound, and starts the cache
     * sync.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to saved position
        this.restoreScrollPosition();

        // Start the requested track, unless another playlist is paused in the audio service
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    this.playTrack(this.autoPlayTrack); // Auto-play track
                }
                // Both requests are cleared whether or not a track started, so auto-play happens
                // at most once. An explicit AutoPlayTrack takes priority over pendingAutoPlay.
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            }
            else if (this.pendingAutoPlay) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    this.playTrack(0); // Auto-play first track
                }
                this.pendingAutoPlay = false;
            }
        }

        // Runs after the adapter exists, which startCacheSync requires.
        this.startCacheSync();
    }

    /**
     * Runs PlaylistCacheTask once the cache service is connected and the playlist is shown,
     * replacing a run still in progress.
     */
    private void startCacheSync() {
        // Called both from refreshList and from the cache connection. Whichever of the two happens
        // last finds all four conditions true and starts the run.
        if ((this.audioCacheService != null) && (this.playlist != null) && (this.recyclerView != null) && (this.recyclerView.getAdapter() != null)) {
            // Cancelling first keeps a single run going, so two tasks never change the same
            // records at once.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true /* mayInterruptIfRunning */);
            }
            this.cacheSyncTask = new PlaylistCacheTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the current index, or at 0 with no
     * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
     * move only the local selection and redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                // Press play
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        // Resets the service's start position so playback begins at the start of
                        // the track.
                        this.audioService.startPosition = 0;
                        final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        startIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        this.startService(startIntent);
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    }
                    break;

                // Press pause
                case R.id.pause:
                    if (this.audioService != null) {
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;

                // Press stop
                case R.id.stop:
                    if (this.audioService != null) {
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;

                // Press skip to previous track
                case R.id.prev:
                    // When the service is playing another playlist, the local selection moves
                    // instead, so another screen's playback is not disturbed.
                    if (this.isPlayingThisPlaylist()) {
                        final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.moveToPrevious();
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Press skip to next track
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.moveToNext(Playlist.Advance.MANUAL);
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggle shuffle mode
                case R.id.indicator_shuffle:
                    // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
                    // SEQUENTIAL. Each switch shows a toast.
                    if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on)); // Set shuffle mode and saved value
                    }
                    else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off)); // Set shuffle mode and saved value
                    }
                    break;

                // Cycle repeat mode
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
                    // time.
                    final Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode(); // Get current repeat mode
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song)); // Set repeat mode and save value
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs)); // Set repeat mode and save value
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off)); // Set repeat mode and saved value
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // A negative index, such as a click on no valid row, is ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);

        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Identifies whether this playlist is the one loaded in the audio service.
     *
     * @return A flag indicating whether the audio service holds this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Decides whether controls go to the service, and lets AudioServiceReceiver ignore
        // broadcasts about other playlists. False whenever the service is unbound or no playlist
        // exists.
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The menu item's id carries the playlist position, and its group id carries the action,
     * matching the groups added in onCreateContextMenu. An id of -1, and any group not listed
     * here, go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Setting a system sound needs the WRITE_SETTINGS grant on API 23 and
                        // later. Without it, the type and position are kept and the settings
                        // screen is opened; onActivityResult retries later.
                        if (this.canWriteSettings()) {
                            this.setAudioAs(1, position);
                        }
                        else {
                            this.requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAs(2, position);
                        }
                        else {
                            this.requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAs(3, position);
                        }
                        else {
                            this.requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null; // Presume we can't make intent
                        if (this.playlist != null) {
                            final AudioItem trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text for one row uses describeItem, falling back to
                                // the app name when that text is empty.
                                String nowPlaying = this.describeItem(trackItem);
                                if (nowPlaying.length() == 0) {
                                    final String appName = AppInfo.getAppName(this, this.activityIndex);
                                    nowPlaying = this.getString(R.string.listening_to, appName); // Use the name of the application
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        final AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to decide which metadata task to start.
                            this.pendingTrackItem = trackItem; // Set the current track item
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        final AudioItem cacheItem = this.playlist.getItem(position);

                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            // Download specified item, and when complete, play the cached version of the item
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = cacheItem.title;

                            // This intent plays the chosen position once the download completes.
                            // It carries the playlist id, the manager's action prefix, the title
                            // and a second PendingIntent that reloads the saved playlist JSON.
                            final Intent playIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio470303_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio470303_PlaylistManager.buildLoadIntent(this, "Audio470303_playlist.json");
                            playIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service gets the download directly. Otherwise a
                                // DOWNLOAD intent starts the service with the same auto-play
                                // PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    // Start audio cache service if it's not already started
                                    final Intent cacheIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                // Shown when PendingIntent.getService returns null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        final AudioItem cacheItem = this.playlist.getItem(position);
                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            // This is a valid and cacheable item; so queue it for download
                            if (this.audioCacheService == null) {
                                // Start audio cache service if it's not already started and download item
                                final Intent cacheIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                            else {
                                this.audioCacheService.queueDownload(cacheItem.uri); // Download asynchronously
                            }
                        }
                    }
                    break;

                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        final AudioItem cacheItem = this.playlist.getItem(position);
                        if (cacheItem != null) {
                            // Cancel the download if it is queued or running
                            final AudioCacheService service = this.audioCacheService;
                            final String uri = cacheItem.uri;
                            // Cancel is sent only when the URI is non-empty and its status is
                            // QUEUED or DOWNLOADING. The CANCEL intent carries the URI, the
                            // current time and the cache file the service has open.
                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                final CacheItem.Status status = service.cache.getStatus(uri);
                                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                    final Intent cancelIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                case 15:
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    this.playTrack(position);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is allowed only for the service's current item of this playlist, which
                    // is the same condition under which onCreateContextMenu adds this choice.
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;

                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean restarted = false;
                        // For the current item, restart seeks to 0 and resets the stored position.
                        // For any other row, only the cache service's stored position is reset.
                        // The list is redrawn only when one of the two happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0); // Back to the start of the track
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                            }
                            restarted = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                            restarted = true;
                        }

                        if (restarted) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        final AudioItem cacheItem = this.playlist.getItem(position);
                        if (cacheItem != null) {
                            // When the cache service is unbound, a DELETE intent starts it. When
                            // bound, delete is called directly.
                            if (this.audioCacheService == null) {
                                // Start audio cache service if it's not already started and delete item
                                final Intent cacheIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", cacheItem.uri);
                                this.startService(cacheIntent);
                            }
                            else {
                                this.audioCacheService.delete(cacheItem.uri); // Delete asynchronously
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Any group matched above counts as handled, even when its inner condition failed and
        // nothing happened.
        return true;
    }

    /**
     * Builds the menu for one row; every entry's item id is the row position, which
     * onContextItemSelected reads back. The sound choices depend on their flags, and the ringtone
     * choice also needs phone service. Pause and stop appear only for the current item, and
     * restart needs a bound playback service plus either the current item or a bound cache
     * service.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title); // View specific description
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); // Common menu title
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Playback choices; pause and stop only for the service's current item of this playlist
            menu.add(14, position, Menu.NONE, R.string.cache_menu_play);
            // Pause and stop appear only for the row the service is on now in this playlist.
            final boolean isCurrentItem = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
            if (isCurrentItem) {
                menu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.cache_menu_stop);
            }
            if ((this.audioService != null) && (isCurrentItem || (this.audioCacheService != null))) {
                menu.add(18, position, Menu.NONE, R.string.cache_menu_restart);
            }

            // Cache choices for cacheable items that are not live streams
            if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.cache_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.cache_menu_download);
                if (this.audioCacheService != null) {
                    final CacheItem.Status cacheStatus = this.audioCacheService.getCacheItem(item.uri).status;
                    if ((cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING)) {
                        menu.add(13, position, Menu.NONE, R.string.cache_menu_cancel_download);
                    }
                    if (this.audioCacheService.isInCache(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.cache_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Called when the screen returns from stopped. For an expandable playlist it reads the
        // manager's status: EXPANDED runs the expand again, and SAVED reloads with the 24-hour
        // validity of 86,400,000 ms.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus state = Audio470303_PlaylistManager.readStatus(this); // Queries the playlist status
            if (state == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Builds share text from an item's metadata. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A URL item also gets " " plus its URI. An empty title falls
     * back to the URI alone. The result is always wrapped in listening_to; a null item wraps "".
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                String titleWithDetails = title; // Just the title if there are no details
                // The parentheses are added only when at least one detail exists, and details are
                // joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    titleWithDetails = title + " (";

                    if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasAlbum) {
                            titleWithDetails += ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails += year;
                    }

                    titleWithDetails += ")";
                }
                description = titleWithDetails;

                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" row stored by saveScrollPosition in this screen's private
        // preferences; 0 when none is stored.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE); // Get private preferences for this activity
        if (preferences != null) {
            final int scrollPosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * audioType 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult
     * can map it back to a sound type. The type and position are stored first, because the answer
     * to the permission request arrives in a later callback.
     */
    private void setAudioAs(final int audioType, final int position) {
        this.pendingPermissionRequest = audioType;
        this.pendingRingtonePosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                final String prompt = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(
                        prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, and it is still the audioType stored above.
                                        ActivityCompat.requestPermissions(Audio470303.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio470303.this.pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears both pending values, so a
                                        // later result cannot act on an old request.
                                        Audio470303.this.pendingPermissionRequest = -1;
                                        Audio470303.this.pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio470303.this.pendingPermissionRequest = -1;
                                Audio470303.this.pendingRingtonePosition = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        audioType);
            }
        }
        else {
            // Permission is granted
            switch (audioType) {
                case 1:
                    // Ringtone
                    this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification sound
                    this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm sound
                    this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request was handled at once, so nothing stays pending.
            this.pendingPermissionRequest = -1;
            this.pendingRingtonePosition = -1;
        }
    }

    /**
     * Opens the system screen where the user grants WRITE_SETTINGS to this app. The result comes
     * back in onActivityResult under ACTION_WRITE_SETTINGS, which then retries setAudioAs with the
     * stored type and position.
     */
    private void requestSettingsPermission(final int audioType, final int position) {
        this.pendingPermissionRequest = audioType;
        this.pendingRingtonePosition = position;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Seltarix.Sounds.Notification.Effects.Music.Ringtones"));
                                Audio470303.this.startActivityForResult(intent, ACTION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio470303.this.pendingPermissionRequest = -1;
                                Audio470303.this.pendingRingtonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio470303.this.pendingPermissionRequest = -1;
                        Audio470303.this.pendingRingtonePosition = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for WRITE_SETTINGS, so writing is treated as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument. Cancel by
        // back press or outside touch goes to cancelListener.
        final AlertDialog dialog = builder.setMessage(prompt).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * phone service for the ringtone type. Each failure shows its own toast. Only when every check
     * passes does SetRingtoneService receive the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live stream cannot be set as a sound
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!this.hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            // If the device has no phone service, then show warning message
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Set audio file as current ringtone (or other notification type)
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = true; // Presume phone service unless found otherwise
        // Phone service is presumed when no TelephonyManager is returned. PHONE_TYPE_NONE counts
        // as none, which blocks the ringtone choice.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * and every caller here passes one of the three types.
     */
    private String getTypeLabel(final int userRingtoneType) {
        int typeResource;
        switch (userRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + userRingtoneType);
        }
        return this.getString(typeResource);
    }

    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused, so a second mode change replaces the text of the shown
            // toast instead of adding another one to the queue.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the text of a text view used to display the progress bar's current time.
     *
     * @param currentTime text to display.
     */
    private void setCurrentTimeText(final String currentTime) {
        // The view is looked up once and cached. A layout without it leaves the field null, and
        // the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the text of a text view used to display the progress bar's total track time.
     *
     * @param totalTime Text to display.
     */
    private void setTotalTimeText(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void loadPlaylist(final long validityMillis) {
        // Asks the manager service to read the stored JSON playlist if it is younger than
        // validityMillis. The manager's answers come back as the broadcasts registered in onStart.
        final Intent loadIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.action.LOAD", null, this, Audio470303_PlaylistManager.class);
        loadIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio470303_playlist.json");
        loadIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMillis); // Number of milliseconds that the stored playlist stays valid
        this.startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.action.SAVE", null, this, Audio470303_PlaylistManager.class);
        saveIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio470303_playlist.json");
        // The playlist reaches the manager through setLoadedPlaylist before the SAVE intent is
        // sent, not inside the intent.
        Audio470303_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Hands the manager a template playlist carrying the path, modes and class name but no tracks,
     * plus the resource ids of the four track arrays. It asks the manager to save after expanding
     * and starts the spinner. The application context keeps the request independent of this
     * screen.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio470303_PlaylistManager.class);

        final Playlist.Expander config = new Playlist.Expander(this); // Create playlist configuration for use while expanding
        config.path = "Audio470303/playlist_0";
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = this.getEffectiveShuffleMode();
        config.repeatMode = this.getEffectiveRepeatMode();
        config.activityClassName = getClass().getName();

        Audio470303_PlaylistManager.setLoadedPlaylist(config.build());

        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470303_track_files);
        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470303_track_titles);
        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470303_track_descriptions);
        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470303_track_types);
        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio470303_playlist.json");
        expandIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);

        this.startRefreshAnimation();
    }

    private SharedPreferences getModePreferences() {
        // One preferences file holds both modes, under REPEAT_MODE and PLAYLIST_MODE.
        return this.getSharedPreferences("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The stored value is read first. getStoredRepeatMode answers OFF when nothing is stored,
        // so the playlist, service and OFF fallbacks are reached only when the preferences object
        // is null.
        Playlist.RepeatMode effectiveRepeatMode = this.getStoredRepeatMode(); // Get any stored repeat mode
        if (effectiveRepeatMode == null) {
            if (this.playlist != null) {
                effectiveRepeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                effectiveRepeatMode = this.audioService.getRepeatMode();
            }
            else {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveRepeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // The same order as for repeat mode: stored value, then playlist, then service, then
        // SEQUENTIAL. A missing stored key already reads as SEQUENTIAL.
        Playlist.ShuffleMode effectiveShuffleMode = this.getStoredShuffleMode(); // Get any stored shuffle mode
        if (effectiveShuffleMode == null) {
            // There is no stored shuffle mode, so get the one from the playlist or the audio service

            if (this.playlist != null) {
                effectiveShuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                effectiveShuffleMode = this.audioService.getShuffleMode();
            }
            else {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveShuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences preferences = this.getModePreferences();
        // The stored text is turned back into an enum by valueOf, which throws
        // IllegalArgumentException for a name that is not a constant. setRepeatMode writes name(),
        // so its own values always read back.
        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode storedShuffleMode = null;
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final String storedModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); // Get the stored shuffle mode
            storedShuffleMode = Playlist.ShuffleMode.valueOf(storedModeName);
        }
        return storedShuffleMode;
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, when no row is fully visible,
            // becomes 0.
            int topListItem = this.layoutManager.findFirstCompletelyVisibleItemPosition(); // Get the item that is entirely visible
            if (topListItem == RecyclerView.NO_POSITION) {
                // No completely visible item
                topListItem = 0;
            }

            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE); // Get private preferences for this activity
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topListItem);

                    // The playlist's state name and current index are stored alongside the row.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenActionReady and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        // Replaces the refresh icon with the progress layout and clears the pending request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        }
        else {
            this.startProgressWhenActionReady = true; // Start the animation once the menu item exists
        }
    }

    /**
     * The pending flag is cleared too, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Updates the playback controls from the state of the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // Shows live progress only while the service holds this playlist; otherwise the else
            // branch shows an idle, disabled bar.
            if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isActive()) {
                    final int maxProgress = this.audioService.getDuration();
                    this.progressBar.setMax(maxProgress);

                    if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track))) {
                        // Set proper track title if not already set
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    String progressTime;
                    // -1 means the service has no position yet, shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        this.progressBar.setProgress(currentPosition);
                        progressTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        this.progressBar.setProgress(0);
                        progressTime = "0:00";
                    }
                    this.setCurrentTimeText(progressTime);

                    int totalTrackTime = this.audioService.getDuration();

                    String totalTime;
                    if (totalTrackTime != -1) {
                        totalTime = TimeFormatter.format(totalTrackTime);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);

                    if (this.audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.progressBar.setProgress(0);
                }

                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek the service. Calls to setProgress from code
                        // report fromUser as false and are ignored here.
                        if (fromUser && (Audio470303.this.audioService != null)) {
                            // Request service to update the playback position
                            if (Audio470303.this.isPlayingThisPlaylist()) {
                                Audio470303.this.audioService.seekTo(progress);
                            }
                            Audio470303.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at 0, play button visible, both times "0:00", the
                // no_track title and no blinking.
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track)); // Display proper text for no current track

                this.stopTitleBlinking(); // Ensure that the time doesn't remain blinking

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlinking() {
        if ((this.titleBlinker != null) && (this.currentTimeView != null)) {
            // The blinker may have left the time view invisible, so stopping also makes it visible
            // again.
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlinking() {
        if (this.titleBlinker != null) {
            final TitleBlinker blinker = this.titleBlinker;
            // The running flag keeps a second call from posting the task twice.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void resetProgress() {
        // Looked up again when onStop has cleared it, so a Stopped broadcast can still reset the
        // bar.
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Sets the text of the track title view.
     *
     * @param title Text to display.
     */
    private void setTrackTitle(final String title) {
        // statusText mirrors the shown title. It is saved in instance state and compared with
        // no_track by the receivers.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint, SHUFFLE uses the active tint, and
     * any other value resets to the icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, and stores it in the mode
     * preferences. A null or empty modeText, as sent from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String modeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((modeText != null) && (modeText.length() > 0)) {
            this.showToast(modeText);
        }
    }

    /**
     * Switching to SHUFFLE reorders this playlist and gives the service's playlist the same order
     * when the sizes agree. Example: a 10-entry order against 10 service items is copied; against
     * 12 items the service playlist shuffles on its own.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String modeText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as this playlist when the sizes match
                boolean copiedOrder = false;
                if ((this.playlist != null) && (this.playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (this.playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // A new list is made, so a later shuffle of either playlist does not change
                    // the other's order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((modeText != null) && (modeText.length() > 0)) {
            this.showToast(modeText);
        }
    }

    /**
     * Selects the index, reads the item through the adapter, and sends the play intent for that
     * index. Nothing is sent when the row has no item or no service is bound.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter(); // Get recyclerView adapter
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null; // Get item to play from the given index
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            this.startService(startIntent);
            // Nulled so the title view is looked up again on the next update.
            this.trackTitleView = null; // Look up the title view again on the next update
            if (!this.serviceBound) {
                // Bind to the service so the UI can follow playback
                this.bindRequested = true;
                // When the service is not yet bound, binding now lets audioConnection refresh the
                // controls once it connects.
                this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Callers assign the loaded playlist to this.playlist before calling, so the field-by-field
     * test compares the service's playlist with the loaded one. If they differ and are not the
     * same playlist by isSameAs, the method returns and the service keeps its own. Otherwise the
     * service's current track is located in the loaded playlist and the loaded playlist is handed
     * to the service.
     */
    private void applyLoadedPlaylist(final Playlist loadedPlaylist) {
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                final Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // The instanceof test is false only when current is null, and a null playlist
                    // counts as different.
                    if (current instanceof Playlist) {
                        final Playlist other = current;
                        if (!Equality.areEqual(servicePlaylist.name, other.name) || !Equality.areEqual(servicePlaylist.id, other.id)
                                || !Equality.areEqual(servicePlaylist.title, other.title) || !Equality.areEqual(servicePlaylist.folder, other.folder)
                                || !Equality.areEqual(servicePlaylist.shuffleMode, other.shuffleMode) || !Equality.areEqual(servicePlaylist.sourceType, other.sourceType)
                                || !Equality.areEqual(servicePlaylist.repeatMode, other.repeatMode) || !Equality.areEqual(servicePlaylist.expandTime, other.expandTime)
                                || !Equality.areEqual(servicePlaylist.items, other.items) || !Equality.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Find the track that the audio service is on in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the loaded items are searched by equals, then by URI
                    // ignoring case. Example: a track at index 3 before a reload and at index 5
                    // after is found at 5.
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if ((currentItem != null) && (loadedPlaylist.items != null)) {
                            final int size = loadedPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(loadedPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if ((index == -1) && (currentItem.uri != null)) {
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded playlist's
                    // own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state, so the list shows the
                // right playing marker.
                loadedPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound and a file with that non-empty name exists in its
     * cache directory. Called from PlaylistCacheTask on the worker thread.
     */
    boolean isCachedFileAvailable(final String fileName) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * For the track-info dialog, fills the views from the trackInfo fields every time it is shown.
     * For the progress dialog, starts the metadata task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows the same rule: with text, its heading, line and
                    // value are shown; without it, all three are hidden.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, because scrollTo clamps to the content
                                // size, which is only known after layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio470303.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    // For a live stream, stream statistics are fetched only when hasNewHtml
                    // accepts the URI. Otherwise the dialog opens at once with empty stats.
                    if (trackItem.source.isLiveStream()) {
                        // This is a stream
                        if (this.hasNewHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;

                            final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onStreamStats(final StreamStats stats) {
                                    Audio470303.this.showTrackInfo(trackItem, stats);
                                }
                            };
                            final StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                        else {
                            this.showTrackInfo(trackItem, StreamStats.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = trackItem;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                // Completion posts the dialog swap to handler, which belongs to
                                // the main thread where the activity was created.
                                Audio470303.this.trackInfoTask = null;
                                Audio470303.this.pendingTrackItem = null;
                                if (Audio470303.this.handler != null) {
                                    Audio470303.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio470303.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Audio470303.this.trackInfoTitle = title;
                                            Audio470303.this.trackInfoAlbum = album;
                                            Audio470303.this.trackInfoArtist = artist;
                                            Audio470303.this.trackInfoYear = year;
                                            Audio470303.this.trackInfoShoutcast = "";
                                            Audio470303.this.trackInfoDescription = trackItem.description;
                                            Audio470303.this.trackInfoScrollY = 0;
                                            Audio470303.this.showingTrackInfo = true;
                                            Audio470303.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset()) { // Asset
                            final AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;

                            try {
                                final String fileName = trackItem.uri;
                                final String folder = this.playlist.folder;
                                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
                                // null or empty folder uses the uri alone.
                                final String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio470303.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final UrlInfoTask task = new UrlInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // Without a pending item, for example after recreation, there is nothing to
                    // fetch, so the progress dialog is removed.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio470303.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and either
     * closing path clears showingTrackInfo. The progress dialog's cancel stops the pending task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Audio470303.this.showingTrackInfo = false; // No longer showing
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio470303.this.showingTrackInfo = false; // No longer showing
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancel the pending task
                        if (Audio470303.this.trackInfoTask != null) {
                            // The task, the pending item and the dialog are cleared together so
                            // that onPrepareDialog does not restart the fetch.
                            Audio470303.this.trackInfoTask.cancel(true);
                            Audio470303.this.trackInfoTask = null;
                            Audio470303.this.pendingTrackItem = null;
                            Audio470303.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Clears the task state at once, then swaps the progress dialog for the info dialog on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio470303.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio470303.this.fillTrackInfo(trackItem, stats);
                    Audio470303.this.trackInfoScrollY = 0;
                    Audio470303.this.showingTrackInfo = true;
                    Audio470303.this.showDialog(DIALOG_TRACK_INFO);
                    Audio470303.this.hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title becomes the item title, two line separators and the current song.
     * Example: "Radio" and "Tune" give "Radio\n\nTune" where the separator is "\n". The status
     * block lists online or offline, listeners, peak, max and bitrate. Artist, album and year are
     * blanked so the dialog hides them.
     */
    private void fillTrackInfo(final AudioItem trackItem, final StreamStats stats) {
        String shoutcastStatus;
        // stats is compared by reference with StreamStats.empty(), so only a different object
        // counts as real stats.
        if ((stats != null) && (stats != StreamStats.empty())) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = (stats.getSongTitle().length() > 0) ? trackItem.title + separator + separator + stats.getSongTitle() : trackItem.title;
            // A non-zero streamStatus reads as online.
            shoutcastStatus = this.getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                    this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                    this.getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                    this.getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            this.trackInfoTitle = trackItem.title;
            shoutcastStatus = "";
        }
        this.trackInfoShoutcast = shoutcastStatus;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    /**
     * True when the value is non-null and differs from lastBadHtml. A null value gives false.
     */
    private boolean hasNewHtml(final String html) {
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only while playing is
     * true and the service holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPlaying = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Constants
    //

    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * On return from the settings screen, a granted permission with a stored request runs
     * setAudioAs again, which then checks the storage permission. Without the grant, the request
     * is dropped. super always receives the result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
        switch (requestCode) {
            case ACTION_WRITE_SETTINGS: {
                if (this.canWriteSettings()) {
                    if ((this.pendingPermissionRequest != -1) && (this.pendingRingtonePosition != -1)) {
                        this.setAudioAs(this.pendingPermissionRequest, this.pendingRingtonePosition);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingRingtonePosition = -1;
                }
                break;
            }

            default:
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Codes 1 to 3 come from setAudioAs and map to ringtone, notification and alarm. For example,
     * code 2 granted gives TYPE_NOTIFICATION. An empty result array, as on a cancelled request,
     * counts as denied. The pending values are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.startSetRingtone(this.pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtonePosition = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable mount counts here, stricter than PlaylistCacheTask, which also accepts
        // read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_WRITE_SETTINGS = 50;

    /**
     * Created during construction on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Ignores every broadcast while the service is unbound or holds another playlist. A
     * STATE_CHANGED broadcast updates the controls for the new state and then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio470303.this.isPlayingThisPlaylist()) {
                return; // Ignore messages that do not relate to this playlist
            }

            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                final AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and zeroed progress before
                    // the first position arrives.
                    case Preparing:
                        if (Audio470303.this.audioService != null) {
                            Audio470303.this.setTrackTitle(Audio470303.this.audioService.getNowPlayingText());
                        }
                        Audio470303.this.updatePlayPauseButtons(true);
                        Audio470303.this.stopTitleBlinking();
                        if (Audio470303.this.progressBar != null) {
                            Audio470303.this.progressBar.setProgress(0);
                        }
                        Audio470303.this.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        Audio470303.this.resetProgress();
                        Audio470303.this.updatePlayPauseButtons(false);
                        Audio470303.this.stopTitleBlinking();

                        // A stop clears the title to "" unless the no_track text is already shown.
                        if ((Audio470303.this.statusText != null) && !Audio470303.this.statusText.equals(Audio470303.this.getString(R.string.no_track))) {
                            Audio470303.this.setTrackTitle(""); // Replace with an empty string
                        }
                        break;

                    case Playing:
                        Audio470303.this.refreshPlaybackUi();

                        // Update UI
                        Audio470303.this.updatePlayPauseButtons(true);
                        Audio470303.this.stopTitleBlinking();
                        break;

                    case Paused:
                        Audio470303.this.updatePlayPauseButtons(false);
                        // A pause makes the elapsed time blink until playing or stopping ends it.
                        Audio470303.this.startTitleBlinking();
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = Audio470303.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio470303.this.progressBar != null) {
                    int position = intent.getIntExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    Audio470303.this.progressBar.setProgress(position);
                    Audio470303.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty or missing text restores no_track. While the service is stopped, non-empty
                // text is blanked unless the title already shows no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((Audio470303.this.audioService != null) && (Audio470303.this.audioService.getState() == AudioService.State.Stopped)) { // Audio service is stopped
                        if ((Audio470303.this.statusText != null) && !Audio470303.this.statusText.equals(Audio470303.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else {
                    text = Audio470303.this.getString(R.string.no_track); // Restore default text
                }
                Audio470303.this.setTrackTitle(text);
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the track title.
                    Audio470303.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Loaded and expanded playlists replace this screen's playlist and keep the current modes. A
     * load that fails starts an expand instead. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service takes the new playlist if it has none or holds this one
                final boolean serviceTakesPlaylist = (Audio470303.this.audioService != null)
                        && ((Audio470303.this.audioService.getPlaylist() == null) || Audio470303.this.audioService.getPlaylist().isSameAs(Audio470303.this.playlist));

                final Playlist.RepeatMode repeatMode = Audio470303.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio470303.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio470303_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // serviceTakesPlaylist was computed against the playlist being replaced here.
                    // The service gets the new one if it had none or held the old one.
                    Audio470303.this.playlist = loadedPlaylist;
                    // The current effective modes overwrite those read from the file, so the
                    // user's latest choice wins.
                    Audio470303.this.playlist.repeatMode = repeatMode; // Restore last used repeat mode
                    Audio470303.this.playlist.shuffleMode = shuffleMode; // Restore last used shuffle mode
                    Audio470303.this.applyLoadedPlaylist(Audio470303.this.playlist);
                    Audio470303.this.refreshList(); // Refresh list view
                    Audio470303.this.updateModeIndicators();
                    // The loaded playlist, with its modes applied, is written back at once.
                    Audio470303.this.savePlaylist();

                    if (serviceTakesPlaylist) {
                        Audio470303.this.audioService.setPlaylist(Audio470303.this.playlist); // Pass playlist to audio service
                        Audio470303.this.audioService.startPosition = 0;
                    }
                    // Redraws once the service may hold the new playlist.
                    Audio470303.this.refreshPlaybackUi(); // Refresh UI now that audio service has the playlist

                    if ((Audio470303.this.audioService != null) && Audio470303.this.isPlayingThisPlaylist()
                            && (Audio470303.this.audioService.getState() == AudioService.State.Paused)) {
                        Audio470303.this.startTitleBlinking();
                    }
                }
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio470303.this.startPlaylistExpand();
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expand, unlike a load, is not saved here; startPlaylistExpand asks the
                // manager to save after expanding. The spinner stops whether or not a playlist
                // came back.
                final boolean serviceTakesPlaylist = (Audio470303.this.audioService != null)
                        && ((Audio470303.this.audioService.getPlaylist() == null) || Audio470303.this.audioService.getPlaylist().isSameAs(Audio470303.this.playlist));

                final Playlist.RepeatMode repeatMode = Audio470303.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio470303.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio470303_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio470303.this.playlist = loadedPlaylist;
                    Audio470303.this.playlist.repeatMode = repeatMode; // Restore last used repeat mode
                    Audio470303.this.playlist.shuffleMode = shuffleMode; // Restore last used shuffle mode
                    Audio470303.this.applyLoadedPlaylist(Audio470303.this.playlist);
                    Audio470303.this.refreshList(); // Refresh list view
                    Audio470303.this.updateModeIndicators();

                    if (serviceTakesPlaylist) {
                        Audio470303.this.audioService.setPlaylist(Audio470303.this.playlist); // Pass playlist to audio service
                        Audio470303.this.audioService.startPosition = 0;
                    }
                }
                Audio470303.this.stopRefreshAnimation();
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.Audio470303.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio470303.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it about the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Null until built in onCreate or delivered by the manager. It may be replaced by the
     * service's own instance when the service holds the same playlist.
     */
    private Playlist playlist;
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh start that did not come from the notification. Cleared once auto-play has
     * been tried.
     */
    private boolean pendingAutoPlay;
    /**
     * Row and sound type waiting for a permission answer; -1 means none is pending.
     */
    private int pendingRingtonePosition = -1;
    private int pendingPermissionRequest = -1;
    /**
     * Replaced in onStart by the user's stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Runs on the main thread through the seek bar's postDelayed. Each run reads the position and
     * reposts itself while the service plays. The bar clamps a -1 position to 0.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio470303.this.audioService != null) {
                if (Audio470303.this.progressBar != null) {
                    final int currentPosition = Audio470303.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio470303.this.progressBar.setProgress(currentPosition);
                        Audio470303.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Audio470303.this.progressBar.setProgress(currentPosition);
                        Audio470303.this.setCurrentTimeText("0:00");
                    }

                    if (Audio470303.this.audioService.isPlaying()) {
                        Audio470303.this.progressBar.postDelayed(Audio470303.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Toggled on every blinker run, so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (Audio470303.this.currentTimeView != null) {
                Audio470303.this.currentTimeView.setVisibility(Audio470303.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio470303.this.titleBlinkVisible = !Audio470303.this.titleBlinkVisible;
            }
        }
    });
    private boolean refreshAction; // True if the refresh action is shown
    private boolean startProgressWhenActionReady; // True if the refresh animation should run once the action item exists
    /**
     * Null until the menu is created with a refresh action, and null when the menu has none.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * On connect, takes the service from the binder, shares the cache API with it and refreshes
     * the controls. It then reconciles playlists, runs any pending auto-play and updates the mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder boundService) {
            Audio470303.this.audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            Audio470303.this.serviceBound = true;
            if (Audio470303.this.audioService != null) {
                Audio470303.this.audioService.setCacheApi(Audio470303.this.cacheItemCallback);
            }
            Audio470303.this.refreshPlaybackUi(); // Update UI to reflect current playback state

            if ((Audio470303.this.audioService != null) && Audio470303.this.isPlayingThisPlaylist()
                    && (Audio470303.this.audioService.getState() == AudioService.State.Paused)) {
                Audio470303.this.startTitleBlinking();
            }

            if ((Audio470303.this.playlist != null) && (Audio470303.this.audioService != null)) {
                final Playlist audioServicePlaylist = Audio470303.this.audioService.getPlaylist(); // Get playlist in audio service
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // When the service already has a non-empty playlist that is the same as this
                    // one, this screen adopts the service's instance. A different non-empty
                    // playlist leaves both unchanged.
                    if (Audio470303.this.playlist.isSameAs(audioServicePlaylist)) {
                        // Audio service has the same playlist, so switch to it
                        Audio470303.this.playlist = audioServicePlaylist;
                        Audio470303.this.audioService.startPosition = 0;
                        Audio470303.this.audioService.setPlayWhenReady(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio470303.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service has no playlist, so give it ours
                    Audio470303.this.audioService.setPlaylist(Audio470303.this.playlist);
                    Audio470303.this.audioService.startPosition = 0;
                    Audio470303.this.audioService.setPlayWhenReady(false);
                }

                // Auto-play waits for the connection because playTrack sends nothing without a
                // bound service. As in refreshList, it plays only if the service is stopped, or
                // paused on a different playlist. Each request is cleared once used so it runs
                // only once.
                final boolean mayAutoPlay = Audio470303.this.audioService.isStopped() || (Audio470303.this.audioService.isPaused()
                        && !Audio470303.this.playlist.isSameAs(Audio470303.this.audioService.getPlaylist()));
                // The auto-play rules match refreshList, and the requests are cleared here too.
                if (Audio470303.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Audio470303.this.playTrack(Audio470303.this.autoPlayTrack);
                    }
                    Audio470303.this.autoPlayTrack = -1;
                    Audio470303.this.pendingAutoPlay = false;
                }
                else if (Audio470303.this.pendingAutoPlay) {
                    if (mayAutoPlay) {
                        Audio470303.this.playTrack(0);
                    }
                    Audio470303.this.pendingAutoPlay = false;
                }
            }

            Audio470303.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            Audio470303.this.serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and shares it with the playback service as its cache
     * API. It then switches the cache to the shared file, merges this screen's own cache file into
     * it and starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder boundService) {
            Audio470303.this.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            Audio470303.this.cacheServiceBound = true;
            Audio470303.this.cacheItemCallback = Audio470303.this.audioCacheService;
            if (Audio470303.this.audioService != null) {
                Audio470303.this.audioService.setCacheApi(Audio470303.this.cacheItemCallback);
            }

            // Switch the cache service to the shared cache file, saving the one it had open
            final AudioCacheService service = Audio470303.this.audioCacheService;
            final String sharedCacheFileName = "audio_cache.dat";
            if (sharedCacheFileName.length() > 0) {
                if (service.cache != null) {
                    if (!sharedCacheFileName.equals(service.currentFile)) {
                        // With no file open, the shared file is opened directly. With another file
                        // open, that file is saved and closed first.
                        if ((service.currentFile == null) || (service.currentFile.length() <= 0)) {
                            service.setCurrentFile(sharedCacheFileName, true);
                        }
                        else {
                            service.saveCache(service.currentFile);
                            service.closeCache(service.currentFile);
                            service.setCurrentFile(sharedCacheFileName, false);
                        }
                    }
                }
                else {
                    // The service has no cache loaded, so the shared file is simply opened.
                    service.setCurrentFile(sharedCacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            final AudioCacheService mergeService = Audio470303.this.audioCacheService;
            final String activityCacheFileName = "Audio470303_cache.dat";
            // The screen's own cache file is merged and deleted only when it is not marked as not
            // found and is not already the open file.
            if ((activityCacheFileName.length() > 0) && !AudioCacheService.isMarkedNotFound(mergeService, activityCacheFileName)
                    && !activityCacheFileName.equals(mergeService.currentFile)) {
                final Intent mergeIntent = new Intent(mergeService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", activityCacheFileName);
                mergeIntent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                mergeService.startService(mergeIntent);
            }

            // The sync task needs the cache service, so it can run only now.
            Audio470303.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Audio470303.this.cacheServiceBound = false;
            // The reference to the cache service stays until onStop; only the flag and callback
            // are cleared here.
            Audio470303.this.cacheItemCallback = null;
        }
    };
    /**
     * True between onServiceConnected and an unbind or disconnect of the playback service.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * True from a bind call until onStop, so onStart does not bind a second time while a bind is
     * pending.
     */
    private boolean bindRequested = false;
    /**
     * Holds the same object as audioCacheService while bound; handed to the playback service
     * through setCacheApi.
     */
    private CacheApi cacheItemCallback;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    //
    // Display controls
    //
    private SeekBar progressBar; // The progress bar view, cached and refreshed as needed
    private TextView trackTitleView; // The cached current track title view
    private TextView totalTimeView; // The cached total track time view
    private TextView currentTimeView; // The cached current track time view
    /**
     * Last text given to setTrackTitle; saved across recreation.
     */
    private String statusText;
    private ImageButton playButton; // The cached "Play" button
    private ImageButton pauseButton; // The cached "Pause" button

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Position in the screen-class resource list, or -1; computed once in onCreate.
     */
    int activityIndex = -1;

    /**
     * Decides whether onStop saves, onRestart reloads and the refresh action appears.
     */
    private boolean playlistExpandable;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the context-menu sound choices and share; each is initialised to true here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private int accentColor;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch; cancelled on dialog cancel or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * volatile because it is read by hasNewHtml and may be written from another thread.
     */
    volatile String lastBadHtml;
    /**
     * Replaced by applyThemeColors before any indicator uses it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Resolves the active icon color from the toolbar theme when given -1 and the theme id
     * resolves; otherwise the given color is used. The inactive color is the theme's secondary
     * text color, falling back to the active one. Controls get the active tint; shuffle and repeat
     * start inactive until updateModeIndicators runs.
     */
    private void applyThemeColors(int color) {
        // Set the active color for icons
        if (color == -1) {
            final int tintThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tintThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, tintThemeId));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }

        // The inactive color starts equal to the active one, so it still has a value when the
        // theme id cannot be resolved.
        this.inactiveColor = this.activeColor; // Presume the same color for inactive indicators

        final int tintThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tintThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, tintThemeId), this.activeColor);
        }

        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Cancels the metadata fetch and drops the pending item and the service reference before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true /* mayInterruptIfRunning */);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }
}
