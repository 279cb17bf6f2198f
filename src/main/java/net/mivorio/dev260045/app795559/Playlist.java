/*
 * Holds a station's tracks as AudioItems, with a current index that is -1 when nothing is
 * selected. advance and previous walk a play order that is either 0..n-1 or a shuffled permutation
 * kept until the item count changes. PlaylistExpander builds a Playlist from string arrays,
 * fetching and parsing .pls or .m3u entries over HTTP on the caller's thread. Its volatile state
 * lets cancel, called from another thread, stop the loop between entries. PlaylistLoader snapshots
 * a playlist and writes it as UTF-8 JSON to app-private storage, or reads it back. Both helpers
 * share the LoaderState enum and readAll, and neither lets setState move away from CANCELLED.
 */
package net.mivorio.dev260045.app795559;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A station's list of tracks with the current track and the order and repeat modes.
 */
public class Playlist {

    /** The order in which advance() and previous() walk the items. */
    public enum OrderMode {
        SEQUENTIAL, SHUFFLE
    }

    /** What advance(COMPLETED) does at the end of a track. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** How the playlist entries of a station are expanded. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Used as both the connect and the read timeout of each playlist fetch, so a single fetch can
     * block for about twenty seconds at worst.
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    /** The owner activity's class name. */
    public String id;
    /** The owner class name. */
    public String name;
    /** The asset folder, e.g. "Radio231717/radio_playlist_795559_260045_231717". */
    public String folder;
    /**
     * This is read on each advance or previous call; switching to SHUFFLE reuses an existing
     * shuffleOrder if its length still matches.
     */
    public OrderMode orderMode;
    public RepeatMode repeatMode;
    public ExpandMode expandMode;
    /** Copied from the service by the activities; never saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the playlist was expanded. */
    public long timestamp;

    /**
     * The constructor stores the list as passed; the expander and the loader each hand in a fresh
     * copy.
     */
    private final List<AudioItem> items;
    /**
     * The value is either -1 or a valid index whenever it is set through setCurrentIndex.
     */
    private int currentIndex = -1;
    /**
     * Built lazily by playOrder and rebuilt only when it is missing or its length differs from the
     * item count, so the same shuffle repeats on every pass until the items change.
     */
    private int[] shuffleOrder;

    Playlist(String id, String name, String folder, ExpandMode expandMode, OrderMode orderMode,
            RepeatMode repeatMode, long timestamp, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.expandMode = expandMode;
        this.orderMode = orderMode;
        this.repeatMode = repeatMode;
        this.timestamp = timestamp;
        this.items = items;
    }

    /**
     * True when the station's track arrays exist, match in length and name at least one playlist entry,
     * so its manager has to expand them.
     */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        // Only the types array is inspected for a playlist entry; files is read just for the
        // length check. For example, types {"stream", "Playlist"} with two files gives true.
        String[] types;
        String[] files;
        try {
            Resources res = c.getResources();
            types = res.getStringArray(typesRes);
            files = res.getStringArray(filesRes);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        if (types.length != files.length) {
            return false;
        }
        for (String type : types) {
            if ("playlist".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the activities compare their playlist with the service's. Nothing to do.
     */
    public static void prepare() {
    }

    public AudioItem getItem(int i) {
        // Returns null for -1 and for any other out-of-range index.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * Compares with AudioItem.equals on the argument, so a must not be null; the first equal item
     * wins.
     */
    public int indexOf(AudioItem a) {
        for (int i = 0; i < items.size(); i++) {
            if (a.equals(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String u) {
        for (int i = 0; i < items.size(); i++) {
            // Ignores case; the first match wins.
            if (items.get(i).uri.equalsIgnoreCase(u)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uri of item i, "" when there is no such item.
     */
    public String getItemUrl(int i) {
        return isValidIndex(i) ? items.get(i).uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public void setCurrentIndex(int i) {
        // Any out-of-range value, negatives included, clears the selection to -1 rather than
        // throwing.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return i == getCurrentIndex();
    }

    /**
     * Moves to the next item in play order. A manual step wraps around; at the end of a track the repeat
     * mode decides: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops on the last item and returns false.
     */
    public boolean advance(AdvanceReason r) {
        // An empty playlist clears the selection and reports no move.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        int[] order = playOrder();
        // With nothing selected, any reason starts at the first entry of the play order: 0 when
        // sequential, a random index when shuffled.
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // ONE_TRACK holds only when a track completes; a manual step still moves on.
        if (r == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // For example, with 3 sequential items and current 2 at the last position, COMPLETED with
        // OFF returns false and keeps 2, while MANUAL or ALL_TRACKS sets pos to -1 and moves to
        // index 0.
        int pos = positionOf(order, currentIndex);
        if (pos == order.length - 1) {
            if (r == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = -1;
        }
        currentIndex = order[pos + 1];
        return true;
    }

    /**
     * Moves to the previous item in play order, wrapping to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        // With nothing selected, pos is taken as 0, so previous jumps to the last entry; with 3
        // sequential items, both -1 and 0 go to 2.
        int pos = currentIndex == -1 ? 0 : positionOf(order, currentIndex);
        currentIndex = order[pos == 0 ? order.length - 1 : pos - 1];
    }

    /**
     * Same playlist id: the service plays this station's playlist.
     */
    public boolean isSameAs(Playlist p) {
        // Only ids are compared, and a null id never matches, not even another null.
        return p != null && id != null && id.equals(p.id);
    }

    /**
     * Same content: id, name, folder, modes, current index and items (the playback state is left out).
     */
    public boolean matches(Object o) {
        // Items are compared in order with List.equals; timestamp and shuffleOrder are not
        // compared either, so two shuffled copies can match while playing in different orders.
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return equal(id, p.id) && equal(name, p.name) && equal(folder, p.folder)
                && expandMode == p.expandMode && orderMode == p.orderMode && repeatMode == p.repeatMode
                && currentIndex == p.currentIndex && items.equals(p.items);
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Sequential order is rebuilt on each call; shuffle mode returns the cached array itself, so
     * callers must not change it.
     */
    private int[] playOrder() {
        int n = items.size();
        if (orderMode == OrderMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != n) {
                List<Integer> list = new ArrayList<Integer>();
                for (int i = 0; i < n; i++) {
                    list.add(i);
                }
                Collections.shuffle(list);
                shuffleOrder = new int[n];
                for (int i = 0; i < n; i++) {
                    shuffleOrder[i] = list.get(i);
                }
            }
            return shuffleOrder;
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        // Linear search; -1 when the index is not in the order.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a station's track arrays, expanding .pls/.m3u entries over the network.
     */
    public static class PlaylistExpander {

        /**
         * Folder defaults to "" rather than null, so a built playlist always has one unless a
         * caller sets null.
         */
        public String folder = "";
        public String id;
        public String ownerClassName;
        /**
         * These three defaults go into every built playlist unless the caller changes them before
         * build.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public OrderMode orderMode = OrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects items across withResources and expand calls in call order; build copies them.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set only when expand finishes, so it stays 0 if only withResources was used.
         */
        private long timestamp;
        /**
         * volatile so that a cancel from the main thread is seen by the expand loop on the worker
         * thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * An expander owned by the given activity: id and owner class name are its class name.
         */
        public PlaylistExpander(Context c) {
            // Both id and owner name are the full runtime class name of the context.
            this(c.getClass().getName(), c.getClass().getName());
        }

        public PlaylistExpander(String id, String ownerClassName) {
            this.id = id;
            this.ownerClassName = ownerClassName;
        }

        /**
         * Adds one item per entry of the four arrays, as they are (no network), when all exist with equal lengths.
         */
        public PlaylistExpander withResources(Context c, int files, int titles, int descriptions, int types) {
            String[] f;
            String[] t;
            String[] d;
            String[] k;
            try {
                // Leaves state and timestamp untouched; a missing array or a length mismatch adds
                // nothing. An unknown type name makes valueOf throw IllegalArgumentException.
                Resources res = c.getResources();
                f = res.getStringArray(files);
                t = res.getStringArray(titles);
                d = res.getStringArray(descriptions);
                k = res.getStringArray(types);
            } catch (Resources.NotFoundException e) {
                return this;
            }
            if (f.length == t.length && f.length == d.length && f.length == k.length) {
                for (int i = 0; i < f.length; i++) {
                    items.add(new AudioItem(f[i], t[i], d[i], "", "", "", parseType(k[i])));
                }
            }
            return this;
        }

        /**
         * Adds the entries, fetching each playlist entry and making one stream item per stream it names.
         * Runs on a worker thread and stops when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // setState ignores this after a cancel, so a cancel issued before expand makes the
            // loop skip every entry.
            setState(PlaylistLoader.LoaderState.RUNNING);
            // Null or mismatched arrays add nothing, but the timestamp is still set and the state
            // still becomes DONE.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // Cancel is checked before each entry; an entry already being fetched finishes
                // first.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
                    }
                }
            }
            timestamp = System.currentTimeMillis();
            // Only RUNNING becomes DONE; ERROR from a failed fetch and CANCELLED are kept. A
            // failed fetch does not stop the loop, so later entries are still added.
            if (isRunning()) {
                setState(PlaylistLoader.LoaderState.DONE);
            }
            return this;
        }

        /**
         * A playlist with a copy of the items collected so far and no current item, or null when a fetch failed.
         */
        public Playlist build() {
            // A single failed fetch discards the whole result, while a cancelled run still builds
            // with the items collected so far.
            if (state == PlaylistLoader.LoaderState.ERROR) {
                return null;
            }
            // Copying the items keeps later expand calls from changing this playlist.
            return new Playlist(id, ownerClassName, folder, expandMode, orderMode, repeatMode, timestamp,
                    new ArrayList<AudioItem>(items));
        }

        public void cancel() {
            // Takes effect at the next entry check in expand and is never undone by setState.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void setState(PlaylistLoader.LoaderState s) {
            // CANCELLED is final for this expander.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = s;
            }
        }

        private static AudioItem.TrackType parseType(String value) {
            // Matches ignoring case, so "stream" gives STREAM; a null or unknown name throws.
            return AudioItem.TrackType.valueOf(value.toUpperCase(Locale.US));
        }

        private void addStreams(String url, String title, String description) {
            String text;
            try {
                // A failed fetch marks the whole expansion as ERROR and adds nothing for this
                // entry.
                text = fetch(url);
            } catch (IOException e) {
                setState(PlaylistLoader.LoaderState.ERROR);
                return;
            }
            List<String> uris = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            try {
                // Parsed as PLS when the url ends in .pls or the body has a "[playlist]" section,
                // otherwise as M3U.
                if (url.toLowerCase(Locale.US).endsWith(".pls") || text.contains("[playlist]")) {
                    parsePls(text, uris, names);
                } else {
                    parseM3u(text, uris, names);
                }
            } catch (IOException e) {
                // Reading a StringReader line by line; if this fails the entry is skipped without
                // changing the state.
                return;
            }
            for (int i = 0; i < uris.size(); i++) {
                String name = names.get(i);
                // Each stream is named by its own title, or by the entry's title when it has none;
                // all streams share the entry's description.
                items.add(new AudioItem(uris.get(i), name == null || name.length() == 0 ? title : name,
                        description, "", "", "", AudioItem.TrackType.STREAM));
            }
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISECS);
            conn.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                // Any status other than 200 becomes an IOException, which addStreams turns into
                // ERROR.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                return readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        }

        /** PLS: FileN= and TitleN= lines, in the order of N. */
        private static void parsePls(String text, List<String> uris, List<String> names) throws IOException {
            // TreeMaps sort the entries by their number rather than by line order, so File2
            // written before File1 still comes second.
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Keys are lowercased, so "FILE1" and "file1" are the same key; a repeated key
                // keeps its last value.
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                if (key.startsWith("file")) {
                    // For example, "file12" gives 12; a non-numeric suffix, as in "filename",
                    // gives null and the line is skipped.
                    Integer n = number(key.substring(4));
                    if (n != null) {
                        files.put(n, value);
                    }
                } else if (key.startsWith("title")) {
                    Integer n = number(key.substring(5));
                    if (n != null) {
                        titles.put(n, value);
                    }
                }
            }
            for (Integer n : files.keySet()) {
                uris.add(files.get(n));
                // A file without a matching title gets a null name, and titles without a file are
                // dropped.
                names.add(titles.get(n));
            }
        }

        /** M3U: every line not starting with #, titled by a preceding #EXTINF line. */
        private static void parseM3u(String text, List<String> uris, List<String> names) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            String name = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title is everything after the first comma, so "#EXTINF:-1,Jazz" gives
                    // "Jazz"; without a comma there is no title.
                    name = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    uris.add(line);
                    names.add(name);
                    // A title applies only to the next uri line; blank lines and other # lines are
                    // skipped.
                    name = null;
                }
            }
        }

        private static Integer number(String s) {
            try {
                // Returns null for an empty or non-integer string, such as the "" left by a bare
                // "file" key.
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Saves a playlist to a private file as JSON and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /** Written with CANCELLED from the main thread while load runs. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded (or saved) playlist was expanded. */
        public long timestamp;

        /**
         * Set by the copy constructor for a save, or by load.
         */
        private Playlist playlist;

        /** A loader for LOAD. */
        public PlaylistLoader() {
        }

        /** A loader for SAVE, holding a copy of the playlist's state. */
        public PlaylistLoader(Playlist p) {
            // Snapshot of the source: the item list is copied, while playbackState and
            // shuffleOrder are not carried over.
            playlist = new Playlist(p.id, p.name, p.folder, p.expandMode, p.orderMode, p.repeatMode,
                    p.timestamp, new ArrayList<AudioItem>(p.items));
            // Copied directly, since it is already either -1 or valid.
            playlist.currentIndex = p.currentIndex;
            timestamp = p.timestamp;
        }

        /**
         * Reads the playlist file. FileNotFoundException when there is none, IOException when it can't be
         * read or is malformed.
         */
        public void load(Context c, String filename) throws IOException {
            // A cancel does not stop the read; the playlist is still set, and the caller checks
            // isCancelled.
            setState(LoaderState.RUNNING);
            try {
                // readAll closes the file stream; a missing file throws FileNotFoundException,
                // which is an IOException and is passed on unchanged below.
                String text = readAll(c.openFileInput(filename));
                playlist = fromJson(new JSONObject(text));
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IllegalArgumentException e) {
                setState(LoaderState.ERROR);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context c) {
            // The context is not used; this is null on a no-arg loader before a successful load.
            return playlist;
        }

        /**
         * Needs a playlist, so it works only on a loader built from a playlist or one that has
         * already loaded.
         */
        public void save(Context c, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // The JSON is encoded before the file is opened, so an encoding failure leaves the
                // existing file untouched.
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                throw new IOException("Can't write playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value leaves the key out; fromJson reads such a missing id, name or
            // folder back as null through optString.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("expandMode", p.expandMode.name());
            json.put("orderMode", p.orderMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("timestamp", p.timestamp);
            JSONArray array = new JSONArray();
            for (AudioItem a : p.items) {
                JSONObject item = new JSONObject();
                item.put("uri", a.uri);
                item.put("title", a.title);
                item.put("description", a.description);
                item.put("artist", a.artist);
                item.put("album", a.album);
                item.put("year", a.year);
                // Enums are stored by name, and fromJson reads them back case-sensitively with
                // valueOf.
                item.put("type", a.type.name());
                array.put(item);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Every item field is required; a missing one makes getString throw JSONException.
                items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                        item.getString("description"), item.getString("artist"), item.getString("album"),
                        item.getString("year"), AudioItem.TrackType.valueOf(item.getString("type"))));
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null),
                    json.optString("folder", null), ExpandMode.valueOf(json.getString("expandMode")),
                    OrderMode.valueOf(json.getString("orderMode")), RepeatMode.valueOf(json.getString("repeatMode")),
                    json.getLong("timestamp"), items);
            // Goes through setCurrentIndex, so a saved index outside the loaded items becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }

    /**
     * Shared by fetch and load: reads the whole stream, decodes it as UTF-8 and closes the input
     * even when the read fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
