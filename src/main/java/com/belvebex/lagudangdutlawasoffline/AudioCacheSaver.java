/*
 * Serializes one registered cache map to app-private storage on a worker thread and reports the
 * outcome as a local broadcast that carries the same file name, so a listener can tell which cache
 * was saved. The notification builder here is also used by the updater service, so both share the
 * "audio_cache" channel.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file in the
 * app's files and broadcasts SAVED or ERROR. Started with startForegroundService, so it enters the
 * foreground first.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground here, before the worker thread handles the intent, meets the
        // requirement placed on services started with startForegroundService, and it happens for
        // every start.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Starts as ERROR so that when no map is registered under the file name, nothing is
        // written and an ERROR broadcast still goes out.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's contents, so the file holds exactly the JSON
                // written here and never an appended copy.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(map.toJson().getBytes("UTF-8"));
                } finally {
                    // Closed in finally so a failed write still releases the stream; the exception
                    // then reaches the catch and the result stays ERROR.
                    out.close();
                }
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        // The action ends in SAVED or ERROR, for example PREFIX +
        // "AudioCacheSaver.broadcast.SAVED"; the FILENAME extra lets a receiver match the result
        // to its cache.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The foreground notification of the cache services, on the "audio_cache" channel (created if missing). */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // The channel is only created when it is absent, so its name and LOW importance come
            // from the first call, and later calls reuse it.
            if (manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
