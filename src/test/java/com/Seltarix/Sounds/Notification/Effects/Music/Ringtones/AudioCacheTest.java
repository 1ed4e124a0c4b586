/*
 * Tests the audio cache end to end: AudioCacheService downloads, deletes, saves and loads entries,
 * AudioCacheMap evicts entries, and the Audio470303 screen plays, merges and builds its menu.
 * setUp starts an HttpServer on a free loopback port with four sound paths that answer normally,
 * answer with HTML, hold their answer until released, or trickle bytes. It also registers a
 * receiver that records the five AudioCache broadcasts. Each test starts services by intent, waits
 * through ServiceHost.runUntil for a condition or a broadcast, and then checks broadcasts, files
 * on disk and cache items. tearDown releases any held answer, stops the server and drops the cache
 * files the tests registered.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name in this test is built by appending to this prefix,
     * except FileDownloader.ACTION_CANCEL. A name that differs by one character is simply never
     * matched.
     */
    private static final String P = "com.Seltarix.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Forty thousand bytes, all set to one value in setUp. /tone.mp3 and /gate.mp3 serve them, and
     * the download test compares the stored file with them byte for byte.
     */
    private static final byte[] TONE = new byte[40000];
    /**
     * 512000 bytes, sent as 500 blocks of 1024 with a 10 ms pause after each. The whole body
     * therefore takes at least 5 s, which leaves the cancel test time to stop it part way.
     */
    private static final int SLOW_TOTAL = 500 * 1024;

    private Application app;
    private HttpServer server;
    /**
     * The Accept header of the last /tone.mp3 request. It is written on a server pool thread and
     * read on the test thread, so it is volatile.
     */
    private volatile String acceptSeen;
    /**
     * The bytes /slow.mp3 has written so far. The cancel test reads it to know the download has
     * begun and, later, that it ended early.
     */
    private final AtomicInteger slowSent = new AtomicInteger();
    /**
     * This holds back /gate.mp3's answer until the test counts it down or 5 s pass. JUnit makes a
     * new instance for each test, so each test gets a fresh gate.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * The receiver adds to this list while find iterates over it. Copy-on-write iteration works on
     * a snapshot, so adding never breaks a loop in progress.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TONE, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a blocked /gate.mp3 or a streaming
        // /slow.mp3 never delays other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> {
            acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", TONE);
        });
        // This answers HTML under an audio file name, so only the content type can tell the
        // download that it is not audio.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/gate.mp3", exchange -> {
            try {
                // await returns false after 5 s and its result is ignored, so the tone is sent
                // anyway. An interrupt ends the exchange with no answer at all.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            respond(exchange, "audio/mpeg", TONE);
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of SLOW_TOTAL lets the client know how much is still to come while it
            // receives the blocks.
            exchange.sendResponseHeaders(200, SLOW_TOTAL);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SLOW_TOTAL / 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    slowSent.addAndGet(1024);
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // These are the DOWNLOADED, ERROR, DELETED, SAVED and LOADED broadcasts, all under P +
        // "AudioCache.broadcast.".
        for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter holds each of the intent's categories.
        // With DEFAULT listed, broadcasts that carry that category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * The cache registry is static, so the maps this test registered are dropped here.
     */
    @After
    public void tearDown() {
        // Counting down first releases any /gate.mp3 handler still waiting, before stop(0) closes
        // the server without delay.
        gate.countDown();
        server.stop(0);
        for (String name : new String[] {"test_cache.dat", "a.dat", "b.dat", "audio_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    /**
     * This sends a 200 answer with the exact body length. Closing the body stream completes the
     * exchange.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * This starts the cache service with the START action, fails if no instance appears within 5
     * s, and returns that instance.
     */
    private AudioCacheService cacheService() {
        app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) != null, 5000));
        return ServiceHost.service(AudioCacheService.class);
    }

    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /**
     * This waits up to 10 s. The runUntil result is ignored, so a broadcast that never came fails
     * on the assertion with its name.
     */
    private Intent awaitBroadcast(String name) {
        ServiceHost.runUntil(() -> find(name) != null, 10000);
        Intent intent = find(name);
        assertNotNull("no " + name + " broadcast", intent);
        return intent;
    }

    /**
     * Broadcasts are kept in arrival order, so this returns the first one with that action, or
     * null.
     */
    private Intent find(String name) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileAndBroadcastsDownloaded() throws IOException {
        AudioCacheService service = cacheService();
        String uri = url("/tone.mp3");
        // An empty address is refused with false, and no broadcast is expected from it.
        assertFalse(service.download("", false, false, null));
        app.startService(cacheIntent("DOWNLOAD", uri));

        Intent downloaded = awaitBroadcast("DOWNLOADED");
        // The download's notification goes once the last download that showed it ends
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = service.getFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.getCacheItem(uri).inStorage);
        // The download asked for audio in its Accept header, as the /tone.mp3 handler recorded.
        assertEquals("audio/*", acceptSeen);
    }

    @Test
    public void autoplayIntentPlaysTheTrackOnceDownloaded() {
        AudioCacheService service = cacheService();
        String uri = url("/tone.mp3");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 3);
        // The third argument is true and the pending intent targets PLAY with track index 3. It
        // must be sent once the file is stored.
        assertTrue(service.download(uri, false, true, PendingIntent.getService(app, 1, play, 0)));

        awaitBroadcast("DOWNLOADED");
        Intent started;
        Intent played = null;
        // getNextStartedService takes the started intents out one by one, so this loop drains them
        // all and keeps the last PLAY it finds.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ((P + "audio.action.PLAY").equals(started.getAction())) {
                played = started;
            }
        }
        assertNotNull("the autoplay intent was not sent", played);
        assertEquals(3, played.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileWhileTheFileIsThere() {
        ActivityController<Audio470303> screen = Robolectric.buildActivity(Audio470303.class).setup();
        Playlist playlist = TrackMenu.playlistOf(screen.get());
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) != null && ServiceHost.service(AudioService.class) != null
                && ServiceHost.service(AudioService.class).getPlaylist() == playlist, 5000));
        AudioCacheService service = ServiceHost.service(AudioCacheService.class);
        String uri = url("/tone.mp3");
        // The remote track is added last, so its index is size() - 1.
        playlist.items.add(new AudioItem(uri, "Tone", "", AudioItem.Source.REMOTE));
        int remote = playlist.size() - 1;
        app.startService(cacheIntent("DOWNLOAD", uri));
        awaitBroadcast("DOWNLOADED");
        String path = service.getFilePath(uri);
        // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay. It is registered for
        // both the stored path and the address, so the shadow player can take either source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player the screen's playback creates is recorded in creation order, so
        // players.get(n) is the (n+1)th player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        screen.get().onItemClick(remote);
        assertTrue(ServiceHost.runUntil(() -> players.size() == 1 && players.get(0).getDataSource() != null, 3000));
        // While the file exists, the first play of the remote track reads the stored path.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());

        // With the file gone, a click on track 0 and then on the remote track makes two more
        // players. The third player must fall back to the address.
        assertTrue(new File(path).delete());
        screen.get().onItemClick(0);
        screen.get().onItemClick(remote);
        assertTrue(ServiceHost.runUntil(() -> players.size() == 3 && players.get(2).getDataSource() != null, 3000));
        assertEquals(DataSource.toDataSource(uri), players.get(2).getDataSource());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        AudioCacheService service = cacheService();
        String uri = url("/page.mp3");
        app.startService(cacheIntent("DOWNLOAD", uri));

        Intent error = awaitBroadcast("ERROR");
        // The error message carries the refused content type, and FILE carries the address that
        // failed.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        // The refused answer leaves no file at the cache path.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = cacheService();
        String uri = url("/slow.mp3");
        app.startService(cacheIntent("DOWNLOAD", uri));
        // The wait needs both the DOWNLOADING status and some bytes sent, so the cancel lands in
        // the middle of the transfer.
        assertTrue(ServiceHost.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING && slowSent.get() > 0, 5000));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", uri);
        app.startService(cancel);

        assertTrue(ServiceHost.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED, 5000));
        // Fewer than 512000 bytes written shows the server was cut off before the end, not merely
        // ignored.
        assertTrue(slowSent.get() < SLOW_TOTAL);
        // The partly written file is removed, and no DOWNLOADED broadcast follows.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(find("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        AudioCacheService service = cacheService();
        // The address is never requested. The entry and its file are made by hand so that only
        // DELETE acts on them.
        String uri = "http://127.0.0.1/kept.mp3";
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        service.cache.setPath(uri, "kept.mp3");
        service.setEnabled(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);

        app.startService(cacheIntent("DELETE", uri));

        // DELETED reports the absolute path of the removed file. The entry stays in the cache with
        // status READY and no longer in storage.
        assertEquals(file.getAbsolutePath(), awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertFalse(service.getCacheItem(uri).inStorage);
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheService first = cacheService();
        // false is passed as the second argument on each switch of the cache file in these tests.
        first.setCurrentFile("test_cache.dat", false);
        first.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        first.cache.setPath("http://h/a.mp3", "a.mp3");
        first.setEnabled("http://h/a.mp3", true);
        first.setPosition("http://h/a.mp3", 1234);
        first.setStatus("http://h/b.mp3", CacheItem.Status.QUEUED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals("test_cache.dat", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        // The first instance must be gone before the second is made, so the load cannot reuse its
        // object.
        app.stopService(new Intent(app, AudioCacheService.class));
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) == null, 5000));
        // Dropping the registered map for test_cache.dat makes the second service read the file
        // from disk, not share the first service's map.
        AudioCacheService.putCache("test_cache.dat", null);

        AudioCacheService second = cacheService();
        assertNotSame(first, second);
        // The file name is set directly, without setCurrentFile, so that LOAD_CACHE alone fills
        // the entries.
        second.currentFile = "test_cache.dat";
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        awaitBroadcast("LOADED");

        CacheItem a = second.getCacheItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals("a.mp3", a.fileName);
        assertTrue(a.inStorage);
        // The status, file name, storage flag and play position of 1234 all come back from the
        // saved file, and a QUEUED entry keeps its status.
        assertEquals(1234, a.position);
        assertEquals(CacheItem.Status.QUEUED, second.getCacheItem("http://h/b.mp3").status);
    }

    @Test
    public void downloadOfAClosedCacheFileIsRecordedInThatFile() throws IOException {
        AudioCacheService service = cacheService();
        service.setCurrentFile("a.dat", false);
        String uri = url("/gate.mp3");
        app.startService(cacheIntent("DOWNLOAD", uri));
        // The result is not asserted. If the status never shows, the later checks fail instead.
        ServiceHost.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING, 5000);
        // The screen's switch to another cache file while the download runs
        service.saveCache(service.currentFile);
        service.closeCache(service.currentFile);
        service.setCurrentFile("b.dat", false);
        // The download finishes only after a.dat is closed and b.dat is current.
        gate.countDown();

        Intent downloaded = awaitBroadcast("DOWNLOADED");
        // A fresh map loaded from disk sees only what was written to a.dat after the download
        // ended.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("a.dat"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.getCacheItem(uri).inStorage);
        assertEquals(downloaded.getStringExtra(P + "extra.TO_PATH"), saved.getFilePath(uri));
        // The entry went into a.dat, not into b.dat, which is now current.
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws IOException {
        cacheService();
        List<String> deleted = new ArrayList<>();
        // The capacity is 2, and the listener records each file it is told was removed as "key
        // deleted" or "key failed".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " failed")));
        map.setStatus("one", CacheItem.Status.DOWNLOADED);
        map.setPath("one", "one.mp3");
        File one = new File(map.getFilePath("one"));
        one.getParentFile().mkdirs();
        Files.write(one.toPath(), TONE);
        map.setStatus("two", CacheItem.Status.DOWNLOADED);
        // Trace: the order goes from one, two to two, one. Adding three evicts two, which has no
        // path and leaves no report, giving one, three. Adding four evicts one and deletes
        // one.mp3, which leaves three, four.
        map.getStatus("one"); // "one" becomes the most recently used
        map.setStatus("three", CacheItem.Status.QUEUED);
        map.setStatus("four", CacheItem.Status.QUEUED);

        assertFalse(map.exists("two"));
        assertFalse(map.exists("one"));
        assertFalse(one.exists());
        assertEquals(Arrays.asList("one deleted"), deleted);
    }

    @Test
    public void screenMergesItsOldCacheFileOnce() throws Exception {
        // The file name is the screen's older cache file, which the screen merges into
        // audio_cache.dat.
        File old = app.getFileStreamPath("Audio470303_cache.dat");
        // The second entry names a track of the list as downloaded, but its file is missing
        writeOldCache(old, "http://h/old.mp3", "beep.wav");
        ActivityController<Audio470303> screen = Robolectric.buildActivity(Audio470303.class).setup();
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) != null
                && ServiceHost.service(AudioCacheService.class).isInCache("http://h/old.mp3"), 5000));
        AudioCacheService service = ServiceHost.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFile);
        // Once merged, the old file is deleted and the service works on audio_cache.dat.
        assertFalse(old.exists());

        // A second old file written while the screen is shown must not be merged when the screen
        // comes back.
        writeOldCache(old, "http://h/again.mp3");
        screen.pause().stop();
        // The condition never holds, so this only lets 200 ms of work run between stop and start.
        ServiceHost.runUntil(() -> false, 200);
        screen.start().resume();
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) != null
                && "audio_cache.dat".equals(ServiceHost.service(AudioCacheService.class).currentFile), 5000));
        ServiceHost.runUntil(() -> false, 300);
        // 300 ms after the screen is back, the second old file is still there and its entry was
        // not taken in. The merge runs once, not on each start.
        assertTrue(old.exists());
        service = ServiceHost.service(AudioCacheService.class);
        assertFalse(service.isInCache("http://h/again.mp3"));
        // The cache sync run on connection put the list's entries in step with the files
        String track = TrackMenu.playlistOf(screen.get()).getItemUri(1);
        assertTrue(service.isInCache(track));
        assertEquals(CacheItem.Status.NONE, service.getCacheItem(track).status);
    }

    /**
     * Each key is marked DOWNLOADED with the path old.mp3, but no such file is written. Capacity
     * 10 leaves room for every key given.
     */
    private static void writeOldCache(File file, String... keys) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) {
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setPath(key, "old.mp3");
        }
        map.save(file);
    }

    @Test
    public void trackMenuOffersOnlyTheChoicesItsHandlerActsOn() throws Exception {
        ActivityController<Audio470303> screen = Robolectric.buildActivity(Audio470303.class).setup();
        Audio470303 activity = screen.get();
        // The screen shares its playlist with the audio service once both are there
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.service(AudioCacheService.class) != null && ServiceHost.service(AudioService.class) != null
                && ServiceHost.service(AudioService.class).getPlaylist() == TrackMenu.playlistOf(activity), 5000));
        Playlist playlist = TrackMenu.playlistOf(activity);
        String uri = url("/tone.mp3");
        playlist.items.add(new AudioItem(uri, "Tone", "", AudioItem.Source.REMOTE));
        int remote = playlist.size() - 1;

        // Track 0 is played first, so the menus below are built while it is current and the
        // service is active.
        activity.onItemClick(0);
        assertTrue(ServiceHost.runUntil(() -> playlist.isCurrentIndex(0) && ServiceHost.service(AudioService.class).isActive(), 3000));
        // The playing track 0 offers two groups more than track 1. The remote track adds 11 and
        // 12, and once QUEUED it adds 13 and 19 as well.
        assertEquals(Arrays.asList(14, 16, 17, 18), cacheGroups(activity, 0));
        assertEquals(Arrays.asList(14, 18), cacheGroups(activity, 1));
        assertEquals(Arrays.asList(14, 18, 11, 12), cacheGroups(activity, remote));
        ServiceHost.service(AudioCacheService.class).setStatus(uri, CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList(14, 18, 11, 12, 13, 19), cacheGroups(activity, remote));
    }

    /**
     * The groups above 10 that the per-track menu offers for position, in menu order.
     */
    private static List<Integer> cacheGroups(Audio470303 activity, int position) {
        List<Integer> groups = new ArrayList<>();
        // A proxy stands in for ContextMenu and records the groupId of each four-argument add
        // whose groupId is above 10. It returns itself from any method that returns a ContextMenu
        // and null from every other method.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4 && (Integer) args[0] > 10) {
                        groups.add((Integer) args[0]);
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        // The screen's onCreateContextMenu overload that takes a list position fills the proxy as
        // it would fill a real menu.
        activity.onCreateContextMenu(menu, position);
        return groups;
    }
}
