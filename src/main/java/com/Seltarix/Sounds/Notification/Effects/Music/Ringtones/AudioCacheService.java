/*
 * Runs a background service that keeps an in-memory map of downloaded audio items keyed by source
 * URI, serves it through CacheApi and persists it to named cache files. The work is done by helper
 * services started by intent: FileDownloader fetches audio, AudioCacheSaver is started once the
 * map is registered under a file name, AudioCacheLoader is started with a file name whose map is
 * later taken from the registry, and AudioCacheUpdater gets downloads tagged with a cache file
 * other than the current one. Each helper reports back by local broadcast to one of four inner
 * receivers registered in onCreate. Maps pass between these parts through the static registry of
 * putCache and getCache, keyed by cache file name. Started downloads keep the service in the
 * foreground with one shared progress notification until their count falls back to zero; the
 * current map is then saved if it changed since the last confirmed save.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheApi method below checks cache for null first, because onDestroy sets it to null; with
 * no map they return false, an empty string or CacheItem.empty(), or do nothing.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Static, so it is shared by every instance of the service; created on the first putCache and
     * holding at most one map per cache file name, so putting a name again replaces its map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Local in-process broadcast manager, set in onCreate before any receiver is registered or
     * broadcast sent, so no broadcasting code here may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that the map in cache belongs to; empty until setCurrentFile and
     * again after closeCache closes it. download stamps it on each request, so results can be
     * matched to a file later.
     */
    String currentFile = "";
    /**
     * Wall-clock time of the latest status change, load or merge; compared with lastSaveTime in
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaverReceiver sees SAVED for the file being saved, not when a save
     * starts.
     */
    private long lastSaveTime;
    /**
     * Number of started downloads whose end has not been seen yet; raised by
     * showForegroundNotification, lowered by the receivers and clamped at zero, where the service
     * leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Name of the cache file whose save is in flight, or empty; startSaving skips a second save of
     * the same name, and closeCache keeps that name's map registered while it is set.
     */
    private String savingFile;
    /**
     * Name of the cache file being loaded, or empty; loadCache ignores a repeat request for it,
     * and CANCELLED, FILE_NOT_FOUND and ERROR loader results for other names are ignored.
     */
    private String loadingFile;
    /**
     * A cache file to load once the running save ends; each matching saver result loads it and
     * then empties it, and loadCache and the LOADED handler empty it when that file is loaded.
     */
    private String pendingFile = "";
    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast; when
     * null only the broadcast goes out.
     */
    private StatusListener listener;
    /**
     * The four receivers are created and registered together in onCreate and unregistered and
     * nulled in onDestroy, so a non-null field means its receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; used to post progress updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by the foreground start and every progress
     * update.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads in flight; created on the first add and set back to null whenever it
     * becomes empty, so null and empty mean the same to isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Handed to every map this service adopts; it turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable_to_delete_file text with the path
     * filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDelete(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString (R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Declared after deleteListener, so that field is already set when this initializer runs;
     * statusListener is declared later and is attached in onCreate. Every map the service creates
     * gets getDefaultCacheSize as its size.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Attached to the current map; each status change stamps lastChangeTime, which makes
     * hasChangedSinceSave true and so lets saveCurrentCache write the map.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    // The broadcast carries the status as its enum name, e.g. QUEUED, and the key
                    // under the FILE extra rather than FROM_URI.
                    intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
                    intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged (key, status);
                    }
                }
            };

    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final boolean isReady(String key) {
        if (this.cache != null) {
            return this.cache.isReady(key);
        }
        return false;
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final boolean isInCache(String key) {
        if (this.cache != null) {
            return this.cache.exists(key);
        }
        return false;
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final String getFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }
    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final CacheItem getCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final boolean delete(String key) {
        if (this.cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && this.cache.exists(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask (
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted (boolean success) {
                                    if (success) {
                                        // The entry stays in the map, disabled and READY; only the
                                        // file is gone, so a later download finds no file and
                                        // fetches it again.
                                        cache.setEnabled (key, false);
                                        cache.setStatus (key, CacheItem.Status.READY);
                                        broadcastDeleted (key, path);
                                    } else {
                                        broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    ).execute (path);
                } else {
                    // Nothing to remove on disk, so the entry is reset straight away; no DELETED
                    // broadcast is sent on this path.
                    this.cache.setEnabled (key, false);
                    this.cache.setStatus (key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final boolean queueDownload(String uri) {
        return download (uri, false, false, null);
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final boolean download(String uri, boolean override, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the URI and map checks, so a repeated request for a URI in flight does
        // nothing and still reports success.
        if (isPending(uri)) {
            return true;
        }
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry whose file has vanished falls through and is downloaded again.
        if (!override && this.cache.exists (uri)) {
            String filePath = this.cache.getFilePath (uri);
            if (new File(filePath).exists()) {
                this.cache.setStatus (uri, CacheItem.Status.READY);
                broadcastAlreadyInCache (uri, filePath);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        this.cache.setStatus (uri, CacheItem.Status.QUEUED);
        File dir = new File(this.cache.getDirectory());
        // mkdirs runs on every download and does nothing when the directory already exists; its
        // result is not checked.
        dir.mkdirs();
        // The target path is generated and stored in the map before the intent is filled, since
        // TO_PATH is read back through getFilePath.
        String fileName = this.cache.newFileName (uri);
        this.cache.setPath (uri, fileName);
        Intent filedownloader = new Intent (this, FileDownloader.class);
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getFilePath (uri));
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file that is current now; FileDownloaderReceiver
        // compares this tag with currentFile when the result comes back, and on a mismatch
        // forwards DOWNLOADED to AudioCacheUpdater.
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is sent as false whatever the override argument says; override only decides
        // whether the cache check above is skipped.
        filedownloader.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        filedownloader.putStringArrayListExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Only a download that starts goes foreground, as only its end lowers the count again.
        // The builder is shared with progress updates, so the previous file name is cleared before
        // the notification goes foreground.
        showForegroundNotification (getNotificationBuilder(). setContentText ("").build());
        startService (filedownloader);
        // The URI joins pendingDownloads after startService; from then on isPending short-circuits
        // further requests for it until a receiver removes it.
        addPendingDownload (uri);
        return true;
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final void setEnabled(String key, boolean enabled) {
        if (this.cache != null) {
            this.cache.setEnabled (key, enabled);
        }
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus (key, status);
        }
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final void setPriorityStatus(String key, int priority, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setPriorityStatus (key, priority, status);
        }
    }
    @Override // com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.CacheApi
    public final void setPriority(String key, int priority) {
        if (this.cache != null) {
            this.cache.setPriority (key, priority);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding a reference to this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound; onRebind keeps its default behaviour here.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is taken to be non-null. Every branch returns START_NOT_STICKY, so the system
        // does not restart a killed service with a null intent.
        String action = intent.getAction();
        // START only brings the service up; onCreate has already registered the receivers by the
        // time the intent is delivered.
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty the name
            // stays empty and startSaving ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set the save runs only when a change was stamped after the last
            // confirmed save; without it the map always goes to startSaving.
            if (!intent.getBooleanExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache (filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache (filename);
            return START_NOT_STICKY;
        }
        // SET_ITEM is accepted and ignored.
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            // FROM_URI doubles as the cache key; a missing extra gives null, which download
            // rejects and reports as false.
            String key = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download (key, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            // delete's boolean result is dropped here; only its broadcasts report the outcome.
            delete(intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registration below, which uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // Channel id audio_cache matches the one used by getNotificationBuilder; channels exist
        // only from Android O on, where a notification needs one to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel (notificationChannel);
        }
        // Replaces the map when it is missing or the shared EMPTY placeholder, then attaches
        // statusListener, which is declared after the cache field and so is attached here.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap (getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null, so a second pass
        // on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter receivefilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            receivefilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receivefilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter receivefilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            receivefilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receivefilter);
                // savingFile starts as an empty string rather than null, the same value every save
                // result resets it to.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receivefilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            receivefilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receivefilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter receivefilter = new IntentFilter("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            receivefilter.addAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            receivefilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receivefilter);
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive during or after the final save
        // below are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts one last save of the current map if it changed since the last confirmed save.
        saveCurrentCache();
        if (this.cache != null) {
            // Listeners are detached so the map, which may still be in the static registry, no
            // longer calls back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With cache null every CacheApi method returns its empty default.
        this.cache = null;
        super.onDestroy();
    }

    private void showForegroundNotification(Notification notification) {
        // Raised once per call and lowered once per finished, cancelled or failed pending
        // download; the same notification id is reused, so repeated calls replace the shown
        // notification.
        this.foregroundCount++;
        startForeground (R.id.audio_download_notification, notification);
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Built once and reused; the start and progress paths edit this one builder, so text
            // set by a progress update stays until it is overwritten.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        // A set, so adding a key already present leaves a single entry.
        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Handles a null set and a null key; a null set means no downloads are in flight.
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }

    // *************** Main ************
    static int getDefaultCacheSize() {
        // Every map this service creates gets this value as its size.
        return 1024;
    }

    /**
     * A null map removes the entry for filename; an empty or null filename changes nothing.
     * Example: putCache("a", m) then putCache("a", null) leaves no entry for "a".
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                    return;
                }
                cacheRegistry.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before the first putCache, or when nothing is registered
        // under the name.
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Reads the flag markNotFound wrote to the private AudioCacheService preferences under
     * notfound_ plus the file name, e.g. notfound_a.cache; false when absent. The filename must
     * not be null, since length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return notFound;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the flag, so isMarkedNotFound sees it at once.
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Skips an empty name, a null map and a name whose save is already in flight, so two saves
        // of one file never overlap through this method.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map must be in the registry under filename before the saver service is started
            // with that name.
            putCache(filename, map);
            intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            savingFile = filename;
            // ContextCompat starts it as a foreground service on Android O and later and as a
            // plain service before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    // Takes over the cache loaded from filename, merges the current one into it and removes the loaded file.
    private boolean mergeCache(String filename) {
        // Returns false without any change when the name is empty, equals the current file, or has
        // no map in the registry.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap other = getCache(filename);
            if (other != null) {
                if (other != null) {
                    other.deleteListener = deleteListener;
                    other.statusListener = statusListener;
                    // mergeFrom runs on the loaded map with the current one as source; the loaded
                    // map then becomes current and is registered under currentFile, not under
                    // filename.
                    if (other != this.cache && this.cache != null) {
                        other.mergeFrom(this.cache);
                    }
                    this.cache = other;
                    putCache(currentFile, this.cache);
                }
                // The loaded file sits in the app's private files directory; its deletion runs in
                // the background and its result is ignored.
                File fileStreamPath = getFileStreamPath(filename);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    }).execute(absolutePath);
                }
                // Flags the name in preferences, so isMarkedNotFound returns true for it from now
                // on, and drops its registry entry.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    // Returns the part of the path after the last '/' or, failing that, the last '\'.
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // Example: /music/tone.mp3 gives tone.mp3; C:\tones\a.ogg has no '/', so the '\' search
        // gives a.ogg; tone.mp3 has neither and is returned as it is; /music/ gives an empty
        // string.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    private void saveCurrentCache() {
        // Saves only when a change was stamped after the last confirmed save, and only through
        // startSaving, so nothing happens while currentFile is empty.
        if (hasChangedSinceSave()) {
            startSaving (currentFile, this.cache);
        }
    }
    final void saveCache(String filename) {
        // Saves whatever hasChangedSinceSave says; startSaving still skips a name that is already
        // being saved.
        startSaving (filename, this.cache);
    }
    /**
     * With no map registered for filename, a fresh empty map is registered and a load is started,
     * and the previous map is replaced unmerged whatever mergeFiles says; with a registered map,
     * that map gets this service's listeners and is adopted, after the previous map is merged into
     * it when mergeFiles is true.
     */
    final void setCurrentFile(final String filename, boolean mergeFiles) {
        AudioCacheMap other = getCache (filename);
        if (other == null) {
            cache = new AudioCacheMap (getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            putCache (filename, cache);
            // The load finishes later; its LOADED result calls setCurrentFile(filename, true)
            // again, as long as filename is still currentFile.
            loadCache (filename);
        } else {
            other.deleteListener = deleteListener;
            other.statusListener = statusListener;
            // other != this.cache keeps a map from being merged into itself, e.g. when the map
            // registered by the first branch is still the registered one on LOADED.
            if (mergeFiles && this.cache != null && other != this.cache) {
                other.mergeFrom (this.cache);
            }
            cache = other;
        }
        // currentFile changes only after the map is in place, so later downloads are tagged with
        // the file whose map holds them.
        currentFile = filename;
    }
    /**
     * Closes the map of filename before another file is opened: the map is detached from this
     * service, and if it is the current one the service holds AudioCacheMap.EMPTY and no current
     * file until setCurrentFile. The map leaves the registry unless a save of it is in flight, so
     * the saver started just before still finds it.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = getCache (filename);
            // For the current file the live map is taken from cache, not from the registry, and
            // the service drops to the EMPTY placeholder.
            if (filename.equals (currentFile)) {
                map = this.cache;
                this.cache = AudioCacheMap.EMPTY;
                currentFile = "";
            }
            // The shared EMPTY placeholder is left untouched.
            if (map != null && map != AudioCacheMap.EMPTY) {
                map.statusListener = null;
                map.deleteListener = null;
            }
            if (!filename.equals (savingFile)) {
                putCache (filename, null);
            }
        }
    }
    /**
     * Stores the item's play position in milliseconds.
     */
    final void setPosition(String key, int position) {
        if (this.cache != null) {
            this.cache.setPosition (key, position);
        }
    }
    final void loadCache(String newFile) {
        // Ignores empty names and a repeat of the name already loading; a different name replaces
        // loadingFile, so later CANCELLED, FILE_NOT_FOUND or ERROR results for the earlier name no
        // longer match.
        if (newFile != null && newFile.length() > 0 && !newFile.equals(loadingFile)) {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", newFile);
            loadingFile = newFile;
            startService (intent);
            // Starting the pending file here clears it, so the saver receiver does not start the
            // same load a second time.
            if (newFile.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
    /**
     * Reports a failure with no message and an empty FILE extra, so receivers cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Same ERROR action as broadcastError, plus ERROR_MESSAGE and the key under FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Cancelled and loaded broadcasts carry a cache file name under FILENAME, while deleted,
     * already-in-cache and downloaded ones carry the item key under FROM_URI and its path under
     * TO_PATH.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);

        this.broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Example: a change at 5000 ms after a save confirmed at 4000 ms gives true; a SAVED at
        // 6000 ms makes it false until the next change. Both start at zero, so a new service
        // reports no change.
        return this.lastChangeTime > this.lastSaveTime;
    }
    // *************** File Updater ************
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads tagged with another cache file. Every outcome for a pending key removes it and
         * lowers foregroundCount; at zero the current map is saved if it changed and the
         * foreground ends.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    // Autoplay fires before the DOWNLOADED broadcast; a cancelled PendingIntent is
                    // skipped silently.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelException) {
                                // Ignore
                            }
                        }
                    }
                    // DOWNLOADED goes out either way; only a pending key also lowers the
                    // foreground count.
                    if (!isPending(key)) {
                        broadcastDownloaded (key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (key, path);
                        foregroundCount--;
                        // Clamped at zero so surplus completions cannot drive the count negative;
                        // stopForeground(true) also removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // Cancelled and failed updates send no broadcast here; they only release a pending
                // key and the foreground.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //********** Downloader **********
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles every FileDownloader result; each action applies only when the download was
         * tagged with the current file or the current map reports its key ready. DOWNLOADED for
         * another file is also forwarded to AudioCacheUpdater.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFile = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the cache file that is current now, since
            // download() sends currentFile as AUDIO_CACHE_FILENAME. Results for other files are
            // still handled below when the current map reports the key ready.
            boolean forCurrentFile = sourceFile != null && sourceFile.equals (AudioCacheService.this.currentFile);
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // The key joins pendingDownloads here without raising foregroundCount; only
                // download raises it.
                if (key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isReady (key))) {
                    String path = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus (key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload (key);
                    Intent downloading = new Intent();
                    downloading.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
                    downloading.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloading);
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Enabled and DOWNLOADED are set before the broadcast, so receivers that read
                    // the map on DOWNLOADED see the finished item.
                    if (forCurrentFile || AudioCacheService.this.cache.isReady (key)) {
                        String path = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        AudioCacheService.this.cache.setEnabled (key, true);
                        AudioCacheService.this.cache.setStatus (key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelException) {
                                    // Ignore
                                }
                            }
                        }
                        boolean isPending = false;
                        // A result tagged with the current file counts as pending even if its key
                        // is no longer in the set, so it still lowers foregroundCount.
                        if (forCurrentFile || AudioCacheService.this.isPending (key)) {
                            isPending = true;
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove (key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded (key, path);
                        if (isPending) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs after the block above, even when that block already updated the current
                    // map for a key it reports ready. Needs a non-empty tag, key and path; all
                    // original extras are copied and then AUDIO_CACHE_FILENAME, KEY and PATH are
                    // set.
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (sourceFile != null && sourceFile.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updater = new Intent("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", sourceFile);
                            updater.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
                            updater.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isReady (key))) {
                    // CANCELLED is recorded on the map; no AudioCache CANCELLED broadcast is sent
                    // for a download.
                    AudioCacheService.this.cache.setStatus (key, CacheItem.Status.CANCELLED);
                    if (forCurrentFile || AudioCacheService.this.isPending (key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove (key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isReady (key))) {
                    // ERROR status is set first; the broadcast carries the downloader's message
                    // when there is one, else it is the plain ERROR with an empty FILE.
                    AudioCacheService.this.cache.setStatus (key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(key, message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (forCurrentFile || AudioCacheService.this.isPending (key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove (key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String key = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isReady (key))) {
                    // Example: 512000 of 2048000 bytes puts the bar at a quarter. Both counts are
                    // narrowed to int, so the ratio holds only while they stay within int range; a
                    // missing extra reads as 0.
                    long bytesRead = intent.getLongExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                    long sizeEstimate = intent.getLongExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Only the base name is shown, e.g. tone.mp3 for /data/x/tone.mp3.
                    String fileName = (path != null) ? baseName(path) : "";
                    Notification progress = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) sizeEstimate, (int) bytesRead, false)
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place; setOnlyAlertOnce keeps the updates silent.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progress);
                }
            }
        }
    }
    //********** Saver **********
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Ignores results for any name other than savingFile. Only SAVED moves lastSaveTime, so
         * after CANCELLED or ERROR hasChangedSinceSave stays true and the next saveCurrentCache
         * tries again. Every matching result frees savingFile and then starts loading pendingFile
         * if one is waiting.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals (savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache (pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals (savingFile)) {
                    broadcastCancelled (filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache (pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals (savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache (pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    //********** Loader **********
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED with MERGE_AND_DELETE folds the loaded map into the current one through
         * mergeCache; a plain LOADED is adopted only while its name is still currentFile and is
         * ignored otherwise. Failures of a merge load are not reported, while failures of the
         * current load send broadcastError.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeCache (filename)) {
                            // Stamped so hasChangedSinceSave turns true and the next
                            // saveCurrentCache writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    } else if (filename.equals (currentFile)) {
                        // mergeFiles true merges the map held until now into the loaded one,
                        // unless both are the same instance.
                        setCurrentFile (filename, true);
                        if (filename.equals (pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded (filename);
                        // loadingFile is cleared only here; a merge load leaves it as it was.
                        loadingFile = "";
                    }
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals (loadingFile)) {
                    broadcastCancelled (filename);
                    loadingFile = "";
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // filename may be null here; markNotFound then does nothing.
                    markNotFound (AudioCacheService.this, filename);
                } else if (filename != null && filename.equals (loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // An ERROR from a merge load is dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals (loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
