/*
 * Records a finished download in a named cache file on a worker thread. When that cache is
 * registered in memory, the live map is changed, so the in-memory map and the file agree.
 * Otherwise a map is loaded from the file or created just for this write. The result broadcast
 * always carries the key. On success it also carries the path and the autoplay flag and intent
 * from the request, so a receiver can start playback of the new file.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.belvebex.lagudangdutlawasoffline.CacheItem.CacheStatus;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache that is not the current one (AUDIO_CACHE_FILENAME): the
 * registered map, else the one in that file, else a new one gets KEY at PATH as downloaded, and the
 * map is written back. Broadcasts SAVED or ERROR. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no broadcast is sent.
        if ((intent == null) || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // readMap yields an empty map when the file does not exist, so the first finished
            // download for a cache creates its file.
            if (map == null)
                map = readMap(filename);
            // The path and downloaded flag are set before setStatus, so the entry is complete by
            // the time setStatus tells any status listener.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // Any failure in this block becomes an ERROR broadcast, including a file that fromJson
            // rejects with IllegalArgumentException.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay intent is copied only when the request had one, so receivers must
            // handle its absence.
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (Exception e) {
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added to both outcomes, so a receiver can tell which download failed as well as
        // which one was saved.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map stored in the file, or a new one when there is no file. */
    private AudioCacheMap readMap(String filename) throws Exception {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            // A missing file is treated as an empty cache rather than as an error.
            return new AudioCacheMap(null);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is read in 8192-byte chunks before parsing, because fromJson needs
            // the complete text.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
