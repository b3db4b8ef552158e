/*
 * Holds a screen's tracks with a current index and a shuffle order, and moves through them with
 * step, which follows either the plain item order or the drawn order. Builder makes a playlist
 * from four index-aligned resource arrays; PlaylistExpander fetches PLAYLIST rows over HTTP and
 * turns their M3U or PLS entries into tracks; PlaylistFile writes and reads the playlist as JSON,
 * keeping the original fetch time. Methods that read items, the order or the current index lock
 * the instance, and toJson takes the same lock, so a save cannot see an index and an item list
 * that do not belong together.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current index, play order and modes. Item access is
 * synchronized because the cache sync task reads the playlist off the UI thread. Playlists are
 * made by the Builder (from a screen's resource arrays), the PlaylistExpander (remote M3U/PLS
 * entries) or a PlaylistFile (saved JSON).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    public enum Trigger { MANUAL }

    public String id;
    public String name;
    public String folder;
    public String directory;
    public String artwork;
    public String category;
    public String metadata;
    /**
     * A switch to SHUFFLE takes effect at the next step; switching back to SEQUENTIAL keeps the
     * drawn order, and a later return to SHUFFLE reuses it because orderDrawn stays true.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile does not save this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Every caller of the constructor passes a fresh list, so a Builder or expander that goes on
     * adding cannot change a playlist it has already built.
     */
    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode: order[n] is the item index played at step n. */
    private int[] order;
    /** Whether order holds a drawn random order; a SHUFFLE playlist draws one at its first step. */
    private boolean orderDrawn;
    /**
     * -1 means no current item: getCurrentItem returns null and step starts from either end.
     */
    private int currentIndex = -1;
    /** When the tracks were fetched (built); PlaylistFile keeps it across save and load. */
    private long fetchedAtMillis;

    /**
     * The order starts as the identity, for example [0, 1, 2] for three items, and always has one
     * slot per item.
     */
    private Playlist(List<AudioItem> items, long fetchedAtMillis) {
        this.items = items;
        this.fetchedAtMillis = fetchedAtMillis;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked; an out-of-range value acts like -1 for getCurrentItem and step.
     */
    public synchronized void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first item that matches, or -1 when none does.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist p) {
        // Only ids are compared, and two null ids count as the same playlist.
        return p != null && TextUtils.equals(id, p.id);
    }

    /** Same instance, or same id and the same uris in the same order. */
    public boolean contentEquals(Playlist p) {
        if (p == this) {
            return true;
        }
        if (!isSamePlaylist(p)) {
            return false;
        }
        // Each uri list is copied under its own playlist's lock; order, modes and current index
        // are ignored.
        final List<String> uris = p.uris();
        return uris().equals(uris);
    }

    /** Draws a new random play order. The current item stays current and comes first. */
    public synchronized void shuffle() {
        // Example with five items and currentIndex 2: rest is [0, 1, 3, 4], shuffled to for
        // example [3, 0, 4, 1], then 2 is put first to give [2, 3, 0, 4, 1]. With no valid current
        // item every index is shuffled and nothing is put first, so rest always has exactly
        // order.length entries.
        final List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
        orderDrawn = true;
    }

    public boolean hasSameOrder(Playlist p) {
        // Each order is copied under its own lock before the comparison.
        return p == this || p != null && Arrays.equals(orderCopy(), p.orderCopy());
    }

    /** Steps back along the play order, wrapping from the first item to the last. */
    public synchronized void moveToPrevious() {
        step(-1);
    }

    /**
     * Steps on along the play order, wrapping from the last item to the first. MANUAL is the only
     * trigger, so the repeat mode is left to the player.
     */
    public synchronized void moveToNext(Trigger trigger) {
        // The trigger is not used.
        step(1);
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    /** True when some non-empty file of the screen's arrays has the type PLAYLIST. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // The loop stops at the shorter of the two arrays.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (files[i] != null && files[i].length() > 0 && TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds where the current item sits in the active order, moves delta places and wraps.
     * Sequential with five items: from 4, +1 gives 0; from 0, -1 gives 4. Shuffled with order [2,
     * 3, 0, 4, 1] and currentIndex 0: position is 2, so next plays order[3], item 4.
     */
    private void step(int delta) {
        final int count = items.size();
        if (count == 0) {
            return;
        }
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A first shuffled step draws the order with the current item first, so stepping on from
        // it plays order[1].
        if (shuffled && !orderDrawn) {
            shuffle();
        }
        int position = -1;
        // The order is a permutation, so exactly one slot matches a valid current index.
        for (int i = 0; i < count; i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        // With no current item, next starts from -1 and lands on the first position; previous
        // starts from 0 and lands on the last.
        if (position == -1) {
            position = delta > 0 ? -1 : 0;
        }
        // Adding count before the second modulo keeps the result non-negative, since Java's %
        // gives -1 for (0 - 1) % 5.
        position = ((position + delta) % count + count) % count;
        currentIndex = shuffled ? order[position] : position;
    }

    private synchronized List<String> uris() {
        final List<String> uris = new ArrayList<String>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private synchronized int[] orderCopy() {
        return order.clone();
    }

    /**
     * Album, artist and shoutcastInfo are left unset here; only the JSON loader fills them.
     */
    private static AudioItem newItem(String title, String description, String uri, TrackType type) {
        final AudioItem item = new AudioItem();
        item.title = title;
        item.description = description;
        item.uri = uri;
        item.type = type;
        return item;
    }

    /**
     * Builds a screen's playlist from its four index-aligned resource arrays. The playlist id and
     * asset folder are the path; its name is the owning screen's class name.
     */
    public static class Builder {

        public String path;
        public String className;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // files sets the row count, so titles, descriptions and types must each have at least
            // as many entries or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(titles[i], descriptions[i], files[i], TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied and stamped with the current time as the fetch time; directory,
            // artwork, category and metadata stay null.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items), System.currentTimeMillis());
            playlist.id = path;
            playlist.name = className;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a screen's arrays on a worker thread: each PLAYLIST row is fetched over HTTP and its
     * M3U or PLS entries become tracks; other rows are kept as they are. A row that cannot be
     * fetched is skipped.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Matches numbered PLS keys case-insensitively; for example "File2=song.mp3" gives key
         * File, number 2, value song.mp3.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public String directory;
        public String artwork;
        public String category;
        public String metadata;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile because another thread polls isPending, isRunning and isCancelled
         * and calls cancel while addTracks works.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Blocks the calling thread until every row is handled or the expansion is cancelled.
         * running is cleared in finally, so it ends false even when a row throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final TrackType type = TrackType.fromString(types[i]);
                    if (type != TrackType.PLAYLIST) {
                        items.add(newItem(titles[i], descriptions[i], files[i], type));
                        continue;
                    }
                    try {
                        // An IOException, including a malformed entry URL, ends only this row;
                        // entries already added from it stay.
                        addEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // Can be called at any time; after a cancel it holds only the tracks gathered so far.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items), System.currentTimeMillis());
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id;
            playlist.directory = directory;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.metadata = metadata;
            return playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private void addEntries(String url, String rowTitle, String description) throws IOException {
            final URL base = new URL(url);
            final List<String> lines = fetch(base);
            final List<String> uris = new ArrayList<String>();
            final List<String> entryTitles = new ArrayList<String>();
            final List<Integer> durations = new ArrayList<Integer>();
            boolean pls = false;
            // The format is chosen by the first non-empty line only: "[playlist]" in any case
            // means PLS, anything else is read as M3U.
            for (String line : lines) {
                if (line.length() > 0) {
                    pls = line.equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            if (pls) {
                // PLS keys may come in any order, so each number collects its file, title and
                // length in slots 0, 1 and 2, and numbers are sorted numerically so entry 10
                // follows entry 2. A repeated key overwrites the earlier value.
                final Map<Integer, String[]> entries = new HashMap<Integer, String[]>();
                final List<Integer> numbers = new ArrayList<Integer>();
                for (String line : lines) {
                    final Matcher m = PLS_LINE.matcher(line);
                    if (!m.matches()) {
                        continue;
                    }
                    final int n = Integer.parseInt(m.group(2));
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(n, entry);
                        numbers.add(n);
                    }
                    final String key = m.group(1).toLowerCase();
                    entry["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = m.group(3).trim();
                }
                Collections.sort(numbers);
                for (Integer n : numbers) {
                    final String[] entry = entries.get(n);
                    // An entry with no File value is dropped even if it has a title or length; a
                    // missing Length becomes 0.
                    if (entry[0] != null && entry[0].length() > 0) {
                        uris.add(entry[0]);
                        entryTitles.add(entry[1]);
                        durations.add(parseDuration(entry[2]));
                    }
                }
            } else {
                String title = null;
                int duration = 0;
                for (String line : lines) {
                    // An #EXTINF line such as "#EXTINF:-1,Radio" sets duration -1 and title Radio
                    // for the next non-comment line; both are then reset, so a line without
                    // #EXTINF gets no title and duration 0.
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                        final String info = line.substring(8);
                        final int comma = info.indexOf(',');
                        duration = parseDuration(comma >= 0 ? info.substring(0, comma) : info);
                        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        uris.add(line);
                        entryTitles.add(title);
                        durations.add(duration);
                        title = null;
                        duration = 0;
                    }
                }
            }
            // Each entry is resolved against the playlist's own URL, so a relative path becomes a
            // sibling of the playlist file and an absolute one is kept. A missing title becomes
            // the row title plus the 1-based position, for example "Hits 3", and duration -1 marks
            // the entry as a stream.
            for (int n = 0; n < uris.size() && !cancelled; n++) {
                final String title = entryTitles.get(n);
                items.add(newItem(title != null && title.length() > 0 ? title : rowTitle + " " + (n + 1),
                        description,
                        new URL(base, uris.get(n)).toString(),
                        durations.get(n) == -1 ? TrackType.STREAM : TrackType.URL));
            }
        }

        private List<String> fetch(URL url) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any code other than 200 fails the whole row.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final List<String> lines = new ArrayList<String>();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        // Strips byte-order marks and surrounding space, so the PLS header check
                        // and prefix tests see clean lines. A cancel stops reading and returns the
                        // lines read so far.
                        lines.add(line.replace("\uFEFF", "").trim());
                    }
                } finally {
                    reader.close();
                }
                return lines;
            } finally {
                connection.disconnect();
            }
        }

        private static int parseDuration(String text) {
            try {
                // Null or non-numeric text gives 0; " 215 " gives 215, and "-1" gives -1, which
                // marks a stream.
                return text != null ? Integer.parseInt(text.trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory. The main thread may set state to
     * CANCELLED while load or save runs on a worker thread; both poll it.
     */
    public static class PlaylistFile {

        /**
         * load moves from LOADING and save from SAVING to DONE or FAILED. CANCELLED is set only
         * from outside and is never replaced by FAILED.
         */
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** The playlist's fetch time, written by save and read back by load. */
        public long savedAtMillis;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it is absent and an IOException on
         * every other failure; returns quietly when cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(fileName);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each buffer read.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The existing playlist is replaced only after both cancel checks pass, so a
                // cancelled load leaves it unchanged.
                final Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                savedAtMillis = loaded.fetchedAtMillis;
                state = LoadState.DONE;
            } catch (IOException e) {
                // includes FileNotFoundException when the file is absent
                failed();
                throw e;
            } catch (JSONException | RuntimeException e) {
                failed();
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }

        /** The playlist given to the constructor or read by load. */
        public Playlist read(Context context) {
            // Returns null for a PlaylistFile made with no playlist until a load succeeds.
            return playlist;
        }

        /** Writes the playlist, storing its original fetch time as savedAtMillis. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                // Keeps the playlist's own fetch time, not the save time, so age checks after a
                // reload still measure from the fetch.
                savedAtMillis = playlist.fetchedAtMillis;
                final byte[] json = toJson(playlist, savedAtMillis).toString().getBytes("UTF-8");
                // The JSON is built in memory first, so a cancel here leaves the existing file
                // untouched; MODE_PRIVATE then replaces the file's contents.
                if (isCancelled()) {
                    return;
                }
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                failed();
                throw e;
            } catch (JSONException | RuntimeException e) {
                failed();
                // A save with no playlist fails here, since the null playlist throws
                // NullPointerException, which is wrapped as an IOException with state FAILED.
                throw new IOException("Cannot save playlist file " + fileName, e);
            }
        }

        /**
         * Keeps CANCELLED, so a caller can tell a cancel from a real failure.
         */
        private void failed() {
            if (!isCancelled()) {
                state = LoadState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAtMillis) throws JSONException {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value leaves the key out; string reads a missing key back
            // as null.
            json.put("savedAtMillis", savedAtMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("directory", playlist.directory);
            json.put("artwork", playlist.artwork);
            json.put("category", playlist.category);
            json.put("metadata", playlist.metadata);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            final JSONArray items = new JSONArray();
            // The lock keeps currentIndex and items consistent with each other. The shuffle order
            // and playbackState are not written.
            synchronized (playlist) {
                json.put("currentIndex", playlist.currentIndex);
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("uri", item.uri);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("shoutcastInfo", item.shoutcastInfo);
                    items.put(o);
                }
            }
            json.put("items", items);
            return json;
        }

        /**
         * Requires items, savedAtMillis, shuffleMode, repeatMode and currentIndex, and throws
         * JSONException when any is missing. The rebuilt playlist gets the identity order with
         * orderDrawn false, so a SHUFFLE playlist draws a new order at its first step.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = newItem(string(o, "title"), string(o, "description"), string(o, "uri"),
                        TrackType.fromString(string(o, "type")));
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.shoutcastInfo = string(o, "shoutcastInfo");
                items.add(item);
            }
            final Playlist playlist = new Playlist(items, json.getLong("savedAtMillis"));
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.folder = string(json, "folder");
            playlist.directory = string(json, "directory");
            playlist.artwork = string(json, "artwork");
            playlist.category = string(json, "category");
            playlist.metadata = string(json, "metadata");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The saved index is not checked against the item count.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            // Missing keys and JSON null give null instead of optString's empty string; a
            // non-string value such as 5 comes back as "5".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
