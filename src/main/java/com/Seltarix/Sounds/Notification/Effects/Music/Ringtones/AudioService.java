package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind with the START action and
 * steer playback with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions sent by intent. Every
 * change is announced on LocalBroadcastManager (DEFAULT category). While a track is loaded, the
 * service runs in the foreground with a notification that reopens Audio470303.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.";

    private static final String
            ACTION_START = PREFIX + "audio.action.START",
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_NEXT = PREFIX + "audio.action.NEXT",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String
            EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = PREFIX + "extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String
            BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 470303;

    /**
     * The running instance, for the playlist manager's static calls; set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds. It is used once, then reset to 0.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheApi cacheApi; // The audio cache the screen hands over, null without one
    private MediaPlayer player;
    private AudioItem currentItem; // The item loaded in the player, null when stopped
    private State state = State.Stopped;
    private boolean pauseWhenPrepared; // A PAUSE arrived while the track was still preparing
    private int playerType;

    /**
     * A PLAY that named a playlist this service does not hold waits for that playlist: it plays
     * pendingTrackIndex (-1: the playlist's current index) when the playlist manager hands over
     * the playlist with pendingPlaylistId, as long as playWhenReady is still set. A client that
     * takes over playback clears it with setPlayWhenReady(false).
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    //
    // Service life cycle
    //

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.onPlayAction(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        }
        else if (ACTION_STOP.equals(action)) {
            this.stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if ((this.playlist != null) && this.playlist.moveToNext(Playlist.Advance.MANUAL)) {
                this.playCurrentTrack();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((this.playlist != null) && this.playlist.moveToPrevious()) {
                this.playCurrentTrack();
            }
        }
        // ACTION_START only creates the service for binding: nothing more to do
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        this.releasePlayer();
        this.stopForeground(true);
        super.onDestroy();
    }

    //
    // Actions
    //

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * PLAY plays TRACK_INDEX (default: the playlist's current index). A PLAY naming a PLAYLIST_ID
     * this service does not hold first has the playlist loaded by its PLAYLIST_LOAD_INTENT.
     */
    private void onPlayAction(final Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = trackIndex;
            this.playWhenReady = true;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    this.playWhenReady = false;
                }
            }
            return;
        }

        if (this.playlist == null) {
            return;
        }
        final int index = (trackIndex >= 0) ? trackIndex : this.playlist.getCurrentIndex();
        if (!this.playlist.isValidIndex(index)) {
            return;
        }
        this.playlist.setCurrentIndex(index);

        if ((this.currentItem != null) && AudioItem.isSame(this.currentItem, this.playlist.getItem(index))) {
            // The track is already loaded: resume it, or let it start once prepared
            if (this.state == State.Paused) {
                this.player.start();
                this.setState(State.Playing);
                return;
            }
            if (this.state == State.Preparing) {
                this.pauseWhenPrepared = false;
                return;
            }
            if (this.state == State.Playing) {
                return;
            }
        }
        this.playCurrentTrack();
    }

    private void pause() {
        if (this.state == State.Playing) {
            this.player.pause();
            this.setState(State.Paused);
        }
        else if (this.state == State.Preparing) {
            this.pauseWhenPrepared = true;
        }
    }

    private void stop() {
        this.releasePlayer();
        this.currentItem = null;
        this.startPosition = 0;
        this.setState(State.Stopped);
        this.stopSelf();
    }

    /**
     * Loads the playlist's current item into a new player and prepares it: an asset from
     * folder/uri in the app's assets, a URL item from its file when the audio cache holds it in
     * storage and the file exists, else by its address.
     */
    private void playCurrentTrack() {
        final AudioItem item = this.playlist.getCurrentItem();
        this.releasePlayer();
        if (item == null) {
            this.stop();
            return;
        }
        this.currentItem = item;
        this.pauseWhenPrepared = false;

        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(final MediaPlayer mp) {
                if (mp == AudioService.this.player) {
                    AudioService.this.broadcastPosition(mp.getCurrentPosition());
                }
            }
        });
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else {
                final File cachedFile = new File(((this.cacheApi != null) && this.cacheApi.getCacheItem(item.uri).inStorage) ? this.cacheApi.getFilePath(item.uri) : "");
                this.player.setDataSource(cachedFile.exists() ? cachedFile.getPath() : item.uri);
            }
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            this.fail();
            return;
        }

        this.setState(State.Preparing);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText()));
        this.player.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
        }
        this.startPosition = 0;
        if (this.pauseWhenPrepared) {
            this.pauseWhenPrepared = false;
            this.setState(State.Paused);
        }
        else {
            mp.start();
            this.setState(State.Playing);
        }
    }

    /**
     * At a track's end the playlist decides what follows (shuffle and repeat modes); playback
     * stops when nothing does.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if ((this.playlist != null) && this.playlist.moveToNext(Playlist.Advance.AUTOMATIC)) {
            this.playCurrentTrack();
        }
        else {
            this.stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (mp == this.player) {
            this.fail();
        }
        return true;
    }

    /**
     * The current item cannot be played: stop and report it.
     */
    private void fail() {
        final AudioItem item = this.currentItem;
        this.stop();
        final String name = (item == null) ? "" : (((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.unable_to_play, name)));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    //
    // Playlist hand-over from the playlist manager (called on its worker thread)
    //

    public static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist the manager expanded is as good as a loaded one for a PLAY waiting on it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null) {
                    service.onPlaylistReady(playlist);
                }
            }
        });
    }

    private void onPlaylistReady(final Playlist loadedPlaylist) {
        if (this.playWhenReady && (loadedPlaylist != null) && (this.pendingPlaylistId != null) && this.pendingPlaylistId.equals(loadedPlaylist.id)) {
            this.playWhenReady = false;
            this.pendingPlaylistId = null;
            this.setPlaylist(loadedPlaylist);
            final int index = (this.pendingTrackIndex >= 0) ? this.pendingTrackIndex : loadedPlaylist.getCurrentIndex();
            if (loadedPlaylist.isValidIndex(index)) {
                loadedPlaylist.setCurrentIndex(index);
                this.playCurrentTrack();
            }
        }
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    //
    // State
    //

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCacheApi(final CacheApi cacheApi) {
        this.cacheApi = cacheApi;
    }

    /**
     * @return the item loaded in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isActive() {
        return (this.state == State.Playing) || (this.state == State.Paused) || (this.state == State.Preparing);
    }

    public boolean isStreaming() {
        return this.isPlaying() && (this.currentItem != null) && this.currentItem.source.isLiveStream();
    }

    /**
     * @return the current item's title (its address when it has none), or R.string.no_track.
     */
    public String getNowPlayingText() {
        if (this.currentItem == null) {
            return this.getString(R.string.no_track);
        }
        return ((this.currentItem.title != null) && (this.currentItem.title.length() > 0)) ? this.currentItem.title : this.currentItem.uri;
    }

    private boolean isPrepared() {
        return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
    }

    /**
     * @return the track's length in milliseconds, or -1 when unknown.
     */
    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * @return the play position in milliseconds, or -1 when unknown.
     */
    public int getCurrentPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (this.isPrepared()) {
            this.player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void setState(final State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, this.playerType));
        if (state == State.Stopped) {
            this.stopForeground(true);
        }
        else {
            this.startForeground(NOTIFICATION_ID, this.buildNotification());
        }
    }

    //
    // Broadcasts and notification
    //

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(final int position) {
        this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private Notification buildNotification() {
        final Intent activityIntent = new Intent(this, Audio470303.class);
        activityIntent.putExtra("fromNotification", true);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(this.getNowPlayingText())
                .setContentText(this.getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.addAction(R.drawable.ic_prev, this.getString(R.string.previous), this.actionIntent(ACTION_PREVIOUS));
        if (this.state == State.Paused) {
            builder.addAction(R.drawable.ic_play, this.getString(R.string.play), this.actionIntent(ACTION_PLAY));
        }
        else {
            builder.addAction(R.drawable.ic_pause, this.getString(R.string.pause), this.actionIntent(ACTION_PAUSE));
        }
        builder.addAction(R.drawable.ic_next, this.getString(R.string.next), this.actionIntent(ACTION_NEXT));
        return builder.build();
    }

    private PendingIntent actionIntent(final String action) {
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
