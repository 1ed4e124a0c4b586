package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with its play modes and current position. A playlist is built by an
 * {@link Expander} from the track arrays, and saved to or read back from the app's files by a
 * {@link Loader}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL: the user skipped. AUTOMATIC: the current track ended.
     */
    public enum Advance {MANUAL, AUTOMATIC}

    private static final String UTF8 = "UTF-8";

    public String id;
    public String name;
    public String title;
    public String folder;
    public String sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long expandTime;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State state = AudioService.State.Stopped;
    public Map<String, String> settings = new HashMap<>();
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> attributes = new HashMap<>();
    public Map<String, String> properties = new HashMap<>();

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file; an empty playlist when it read none.
     * Everything needed is in the saved form, so the context is not consulted.
     */
    public Playlist(Loader loader, Context context) {
        Playlist source = loader.playlist;
        if (source != null) {
            this.id = source.id;
            this.name = source.name;
            this.title = source.title;
            this.folder = source.folder;
            this.sourceType = source.sourceType;
            this.shuffleMode = source.shuffleMode;
            this.repeatMode = source.repeatMode;
            this.expandTime = source.expandTime;
            this.items = source.items;
            this.shuffleOrder = source.shuffleOrder;
            this.settings = source.settings;
            this.metadata = source.metadata;
            this.attributes = source.attributes;
            this.properties = source.properties;
            this.currentIndex = source.currentIndex;
        }
    }

    /**
     * Called before playlists are compared. A playlist carries all of its state in its fields, so
     * there is nothing to prepare.
     */
    public static void initialize() {
    }

    /**
     * @return true when the shipped track types name a remote file or a live stream: such a
     *         playlist is worth refreshing, so it is loaded and expanded through the playlist
     *         manager. An all-asset playlist is built statically.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio470303_track_types);
        for (String type : types) {
            if (AudioItem.Source.fromTypeName(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < this.items.size());
    }

    /**
     * @return the item at index, or null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the index of the current item, -1 when there is none.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (this.currentIndex == index) && this.isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /**
     * Moves to the next item in play order (the shuffle order when shuffling). A manual skip
     * always moves on, wrapping after the last item. At the end of a track the repeat mode decides:
     * ONE_TRACK stays on the same item, ALL_TRACKS wraps, OFF stops after the last item.
     *
     * @return false when there is nothing to advance to.
     */
    public boolean moveToNext(Advance advance) {
        int count = this.size();
        if (count == 0) {
            return false;
        }
        if (!this.isValidIndex(this.currentIndex)) {
            this.currentIndex = this.itemAt(0);
            return true;
        }
        if ((advance == Advance.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = this.positionOf(this.currentIndex) + 1;
        if (position >= count) {
            if ((advance == Advance.AUTOMATIC) && (this.repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = this.itemAt(position);
        return true;
    }

    /**
     * Moves to the previous item in play order, wrapping before the first item.
     *
     * @return false when the playlist is empty.
     */
    public boolean moveToPrevious() {
        int count = this.size();
        if (count == 0) {
            return false;
        }
        int position = this.isValidIndex(this.currentIndex) ? this.positionOf(this.currentIndex) - 1 : count - 1;
        if (position < 0) {
            position = count - 1;
        }
        this.currentIndex = this.itemAt(position);
        return true;
    }

    /**
     * Makes a new random play order of all item indexes.
     */
    public void shuffle() {
        List<Integer> order = identityOrder(this.size());
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * @return true when other is the same playlist (the same id).
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && Equality.areEqual(this.id, other.id);
    }

    private boolean followsShuffleOrder() {
        return (this.shuffleMode == ShuffleMode.SHUFFLE) && (this.shuffleOrder != null);
    }

    // position in play order -> item index
    private int itemAt(int position) {
        return this.followsShuffleOrder() ? this.shuffleOrder.get(position) : position;
    }

    // item index -> position in play order
    private int positionOf(int index) {
        return this.followsShuffleOrder() ? this.shuffleOrder.indexOf(index) : index;
    }

    private static List<Integer> identityOrder(int count) {
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from track arrays. A playlist built from a path has the path as its id;
     * its folder (where its assets are) is the id up to its last '/'.
     */
    public static class Expander {

        public enum ExpanderState {STATIC, PENDING, RUNNING, DONE, CANCELLED}

        public String path;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public Map<String, String> settings = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> attributes = new HashMap<>();
        public Map<String, String> properties = new HashMap<>();

        private String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * A playlist named after the screen that shows it (the activity's title, or the app's
         * label for any other context). Set path to give it its id.
         */
        public Expander(Context context) {
            CharSequence label = (context instanceof Activity) ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager());
            this.name = (label != null) ? label.toString() : null;
        }

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with the given ones.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.tracks.clear();
            this.addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per file; its type name ("asset", "remote", "stream") selects its source.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromTypeName(types[i])));
            }
            return this;
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }

        /**
         * @return the playlist of the tracks added so far, or null when cancelled.
         */
        public Playlist build() {
            final boolean isStatic = this.state == ExpanderState.STATIC;
            if (this.isCancelled()) {
                return null;
            }
            if (!isStatic) {
                this.state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = (this.path != null) ? this.path : this.id;
            playlist.name = this.name;
            playlist.title = this.name;
            int slash = (playlist.id != null) ? playlist.id.lastIndexOf('/') : -1;
            playlist.folder = (slash >= 0) ? playlist.id.substring(0, slash) : "";
            for (AudioItem track : this.tracks) {
                if (this.isCancelled()) {
                    return null;
                }
                playlist.items.add(track);
            }
            playlist.sourceType = sourceTypeOf(playlist.items);
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.settings = new HashMap<>(this.settings);
            playlist.metadata = new HashMap<>(this.metadata);
            playlist.attributes = new HashMap<>(this.attributes);
            playlist.properties = new HashMap<>(this.properties);
            if (this.activityClassName != null) {
                playlist.properties.put("activityClassName", this.activityClassName);
            }
            playlist.shuffleOrder = identityOrder(playlist.items.size());
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.expandTime = System.currentTimeMillis();
            if (!isStatic && !this.isCancelled()) {
                this.state = ExpanderState.DONE;
            }
            return playlist;
        }

        // the source type name all items share ("asset", "remote", "stream"), or "mixed"
        private static String sourceTypeOf(List<AudioItem> items) {
            AudioItem.Source common = null;
            for (AudioItem item : items) {
                if ((common != null) && (item.source != common)) {
                    return "mixed";
                }
                common = item.source;
            }
            return (common != null) ? common.name().toLowerCase(Locale.US) : null;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, with the time it was saved, and reads it
     * back.
     */
    public static class Loader {

        public enum LoaderState {PENDING, RUNNING, CANCELLED, FAILED, DONE}

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved: set by save(), and by load() from the file.
         */
        public long savedTimeMillis;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * Writes the playlist to filename in the app's files.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(this.playlist, now).toString().getBytes(Charset.forName(UTF8));
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                }
                finally {
                    out.close();
                }
                this.savedTimeMillis = now;
                this.finish();
            }
            catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Reads filename from the app's files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(filename);
                String text;
                try {
                    text = readAll(in);
                }
                finally {
                    in.close();
                }
                if (this.isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                this.playlist = fromJson(json);
                this.savedTimeMillis = json.getLong("savedTimeMillis");
                this.finish();
            }
            catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        // DONE, unless cancelled meanwhile
        private void finish() {
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.DONE;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(UTF8);
        }

        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTimeMillis", savedTimeMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("sourceType", playlist.sourceType);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("expandTime", playlist.expandTime);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("description", item.description);
                jsonItem.put("source", (item.source != null) ? item.source.name() : null);
                items.put(jsonItem);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            json.put("settings", mapToJson(playlist.settings));
            json.put("metadata", mapToJson(playlist.metadata));
            json.put("attributes", mapToJson(playlist.attributes));
            json.put("properties", mapToJson(playlist.properties));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = optString(json, "id");
            playlist.name = optString(json, "name");
            playlist.title = optString(json, "title");
            playlist.folder = optString(json, "folder");
            playlist.sourceType = optString(json, "sourceType");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expandTime = json.getLong("expandTime");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                String source = optString(jsonItem, "source");
                AudioItem item = new AudioItem(optString(jsonItem, "uri"), optString(jsonItem, "title"),
                        optString(jsonItem, "description"), (source != null) ? AudioItem.Source.valueOf(source) : null);
                item.artist = optString(jsonItem, "artist");
                item.album = optString(jsonItem, "album");
                item.year = optString(jsonItem, "year");
                playlist.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            playlist.settings = mapFromJson(json.getJSONObject("settings"));
            playlist.metadata = mapFromJson(json.getJSONObject("metadata"));
            playlist.attributes = mapFromJson(json.getJSONObject("attributes"));
            playlist.properties = mapFromJson(json.getJSONObject("properties"));
            return playlist;
        }

        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
            JSONObject json = new JSONObject();
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            return json;
        }

        private static Map<String, String> mapFromJson(JSONObject json) throws JSONException {
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, optString(json, key));
            }
            return map;
        }
    }
}
