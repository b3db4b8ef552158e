package com.belvebex.lagudangdutlawasoffline;

import android.net.Uri;
import android.os.Environment;

import com.belvebex.lagudangdutlawasoffline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: for each media URI (the key) the path of its downloaded file, whether the
 * download has finished, its CacheStatus and the saved playback position. Stored as JSON by
 * AudioCacheSaver and read back by AudioCacheLoader. All access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting a file that a merge dropped.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** Shared empty map; a service replaces it with one of its own before changing anything. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, Entry> entries = new HashMap<>();

    /** One cache entry. */
    private static final class Entry {
        String path = "";
        boolean downloaded;
        CacheStatus status = CacheStatus.NONE;
        int progress;

        Entry copy() {
            Entry entry = new Entry();
            entry.path = path;
            entry.downloaded = downloaded;
            entry.status = status;
            entry.progress = progress;
            return entry;
        }
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Returns the entry for the key, creating it when absent. Callers hold the lock. */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    private static boolean fileExists(String path) {
        return (path != null) && (path.length() > 0) && new File(path).exists();
    }

    /**
     * Adds the entries of another map that this one lacks. For a key in both, the entry whose file
     * exists is kept (this one's when both or neither exist) and the other entry's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;

        Map<String, Entry> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> item : other.entries.entrySet())
                copies.put(item.getKey(), item.getValue().copy());
        }

        List<String[]> deletions = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> item : copies.entrySet()) {
                String key = item.getKey();
                Entry theirs = item.getValue();
                Entry mine = entries.get(key);
                if (mine == null) {
                    entries.put(key, theirs);
                    continue;
                }
                boolean keepTheirs = !fileExists(mine.path) && fileExists(theirs.path);
                Entry dropped = keepTheirs ? mine : theirs;
                Entry kept = keepTheirs ? theirs : mine;
                if (keepTheirs)
                    entries.put(key, theirs);
                if (!dropped.path.equals(kept.path) && fileExists(dropped.path))
                    deletions.add(new String[]{key, dropped.path});
            }
        }

        for (final String[] deletion : deletions) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleteResult(deletion[0], deletion[1], success);
                }
            }).execute(deletion[1]);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        Entry entry = entries.get(key);
        return (entry != null) && entry.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /**
     * Sets the status and tells the status listener when it changed.
     */
    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            Entry entry = entry(key);
            changed = entry.status != status;
            entry.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null))
            listener.onStatusChanged(key, status);
    }

    public synchronized CacheStatus getStatus(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.status : CacheStatus.NONE;
    }

    /**
     * Stores the saved playback position in milliseconds.
     */
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return (entry != null) ? entry.path : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = (path != null) ? path : "";
    }

    /**
     * A path in the cache folder for the key: the MD5 of the key plus the URL's extension
     * (".mp3" when it has none).
     */
    public String createPath(String key) {
        String extension = ".mp3";
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if ((dot >= 0) && (dot < segment.length() - 1))
            extension = segment.substring(dot);
        return getDirectory() + "/" + md5(key) + extension;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.belvebex.lagudangdutlawasoffline/files/audio_cache";
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null)
            return CacheItem.empty();
        CacheItem item = new CacheItem();
        item.cached = entry.downloaded;
        item.fileName = new File(entry.path).getName();
        item.status = entry.status;
        return item;
    }

    /**
     * JSON form: {"items":[{"key", "path", "downloaded", "status", "progress"}]}.
     */
    public synchronized String toJson() {
        try {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                JSONObject object = new JSONObject();
                object.put("key", item.getKey());
                object.put("path", entry.path);
                object.put("downloaded", entry.downloaded);
                object.put("status", entry.status.name());
                object.put("progress", entry.progress);
                items.put(object);
            }
            return new JSONObject().put("items", items).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the form written by toJson; throws IllegalArgumentException when it is not valid.
     */
    public static AudioCacheMap fromJson(String json) {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray items = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                Entry entry = new Entry();
                entry.path = object.optString("path", "");
                entry.downloaded = object.optBoolean("downloaded");
                entry.status = CacheStatus.valueOf(object.optString("status", CacheStatus.NONE.name()));
                entry.progress = object.optInt("progress");
                map.entries.put(object.getString("key"), entry);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
