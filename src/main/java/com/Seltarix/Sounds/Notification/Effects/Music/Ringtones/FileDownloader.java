/*
 * onStartCommand turns each valid request into a Download, keeps it in the downloads list and
 * hands it to a single-thread executor. Each Download reports through send, then posts its own
 * removal back to the main thread, and that removal calls stopIfIdle. cancel and Download.run
 * decide between them, under the Download's lock, which side reports CANCELLED. The executor,
 * handler and broadcast manager are made in onCreate, which Android runs before any
 * onStartCommand.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time in the order they arrive, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. Every
 * broadcast carries back the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. The CANCEL action stops the running or queued downloads of FROM_URI. Intents
 * arrive on the main thread; the downloads run on one worker thread.
 */
public class FileDownloader extends Service {
    /**
     * Same prefix as CacheFileService.EXTRA, so requests and answers name their extras alike.
     */
    private static final String EXTRA = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.extra.";
    /**
     * Each answer's action is this prefix plus the status name, for example
     * "...FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String BROADCAST = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";
    /**
     * A 10 MB body read in 16 KB chunks over 3 seconds yields about seven PROGRESS broadcasts, not
     * about 640.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * Queued and running downloads, in arrival order. Touched on the main thread only.
     */
    private final List<Download> downloads = new ArrayList<>();
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Always the newest start id, so stopSelf(lastStartId) only stops the service when no later
     * request is still pending.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread is what makes downloads run one at a time, in the order they were
        // queued.
        this.executor = Executors.newSingleThreadExecutor();
        // Lets a worker-thread Download hand its list removal back to the main thread, which owns
        // downloads.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Matching is by URI only. A cancel request without FROM_URI matches nothing, because
            // equals(null) is false. The loop walks a copy because cancel may remove from the
            // list.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                for (Download download : new ArrayList<>(this.downloads)) {
                    if (download.uri.equals(uri)) {
                        cancel(download);
                    }
                }
            } else {
                String path = intent.getStringExtra(EXTRA + "TO_PATH");
                // A request with a missing or empty URI or path is dropped without any broadcast.
                if (uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                    Download download = new Download(intent, uri, path);
                    this.downloads.add(download);
                    this.executor.execute(download);
                }
            }
        }
        // Called on every start, so a cancel that empties the queue, or a dropped request, can
        // stop the service.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : new ArrayList<>(this.downloads)) {
            cancel(download);
        }
        // shutdown does not interrupt. Queued tasks still run but return at once because they are
        // flagged cancelled. A running copy loop stops at its next read.
        this.executor.shutdown();
        super.onDestroy();
    }

    /**
     * A queued download is dropped and reported CANCELLED at once. A running one stops at its
     * next read and reports CANCELLED itself.
     */
    private void cancel(Download download) {
        boolean started;
        // Setting cancelled and reading started under the same lock that run uses means exactly
        // one side reports CANCELLED. Either run sees the flag and returns silently, or cancel
        // sees started and leaves the report to run.
        synchronized (download) {
            download.cancelled = true;
            started = download.started;
        }
        if (!started) {
            this.downloads.remove(download);
            send("CANCELLED", download.request, null);
        }
    }

    private void stopIfIdle() {
        if (this.downloads.isEmpty()) {
            stopSelf(this.lastStartId);
        }
    }

    /**
     * The extras are merged last, so a key in extras replaces the echoed value of the same name.
     */
    final void send(String name, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The autoplay intent is forwarded only when the request had one, so answers to plain
        // downloads carry no AUTOPLAY_INTENT.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private final class Download implements Runnable {
        final Intent request;
        final String uri;
        final String path;
        boolean started; // guarded by this
        /**
         * Volatile because the copy loop reads it on the worker thread without taking the lock.
         */
        volatile boolean cancelled;

        Download(Intent request, String uri, String path) {
            this.request = request;
            this.uri = uri;
            this.path = path;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (this.cancelled) {
                    return; // Already reported when it was cancelled in the queue
                }
                this.started = true;
            }
            send("DOWNLOADING", this.request, null);
            String error = null;
            File target = new File(this.path);
            HttpURLConnection connection = null;
            try {
                // An existing file is kept only when the request sets OVERWRITE. Without it the
                // download fails before any connection is made.
                if (target.exists() && !this.request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                    error = getString(R.string.cache_error_file_exists, this.path);
                } else {
                    connection = (HttpURLConnection) new URL(this.uri).openConnection();
                    // Connecting may take up to 15 s, and each read may wait up to 30 s, before an
                    // IOException ends the download as ERROR.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    String accept = this.request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                    if (accept != null && accept.length() > 0) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    // This call sends the request; any Accept header must be set before it.
                    int code = connection.getResponseCode();
                    String mimeType = mimeType(connection.getContentType());
                    ArrayList<String> unacceptable = this.request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    // Any code outside 200–299 fails, for example 304 or 404.
                    if (code < 200 || code > 299) {
                        error = getString(R.string.cache_error_http, code, this.uri);
                    } else if (unacceptable != null && mimeType.length() > 0 && containsIgnoreCase(unacceptable, mimeType)) {
                        error = getString(R.string.cache_error_refused, this.uri, mimeType);
                    } else {
                        copy(connection, target);
                    }
                }
            } catch (IOException e) {
                // String.valueOf turns a null message into "null" rather than failing.
                error = getString(R.string.cache_error_download, this.uri, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Cancellation is checked first, so a download cancelled mid-read reports CANCELLED,
            // not ERROR, and its partial file is removed.
            if (this.cancelled) {
                target.delete();
                send("CANCELLED", this.request, null);
            } else if (error != null) {
                target.delete();
                Intent extras = new Intent();
                extras.putExtra(EXTRA + "ERROR_MESSAGE", error);
                send("ERROR", this.request, extras);
            } else {
                send("DOWNLOADED", this.request, null);
            }
            // The removal runs on the main thread because downloads is touched only there.
            FileDownloader.this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FileDownloader.this.downloads.remove(Download.this);
                    stopIfIdle();
                }
            });
        }

        /**
         * Copies the body to target, sending PROGRESS at most every PROGRESS_INTERVAL_MILLIS and
         * once at the end. Stops early, leaving a partial file, once cancelled.
         */
        private void copy(HttpURLConnection connection, File target) throws IOException {
            // This is -1 when the server sends no length. sendProgress then leaves out
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            File parent = target.getParentFile();
            if (parent != null) {
                // Missing cache directories are created before the FileOutputStream opens the
                // file.
                parent.mkdirs();
            }
            long bytesRead = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before each read, so the loop stops after at most one
                // more 16 KB chunk.
                while (!this.cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(bytesRead, total);
                    }
                }
            }
            // This final report gives listeners the exact byte count even when the last throttled
            // PROGRESS was older.
            if (!this.cancelled) {
                sendProgress(bytesRead, total);
            }
        }

        private void sendProgress(long bytesRead, long total) {
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead);
            if (total >= 0) {
                extras.putExtra(EXTRA + "TOTAL_BYTES", total);
            }
            send("PROGRESS", this.request, extras);
        }
    }

    /**
     * The media type of a Content-Type header, lower case and without parameters.
     */
    static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        // "Audio/MPEG; charset=x" gives "audio/mpeg"; "audio/ogg" passes through unchanged.
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String entry : list) {
            // Entries are trimmed and null entries skipped. The value is already trimmed and
            // lower-cased by mimeType.
            if (entry != null && entry.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
