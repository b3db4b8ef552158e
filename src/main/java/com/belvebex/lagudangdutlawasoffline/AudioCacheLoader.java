/*
 * The work runs on the IntentService worker thread, one intent at a time, and every non-null
 * intent ends in exactly one local broadcast that echoes the filename and the MERGE_AND_DELETE
 * flag back to the receiver.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads an audio cache file (FILENAME, in the app's files) into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns early, so no broadcast is sent.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // FILE_NOT_FOUND is caught first, so a missing file is reported separately from a
            // parse or registration failure, which falls to ERROR.
            AudioCacheMap map = AudioCacheMap.fromJson(readFile(filename));
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        // The result becomes the last part of the action, e.g. the LOADED case ends in
        // "AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // Defaults to false when the request has no flag.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private String readFile(String filename) throws Exception {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies 8192-byte chunks until read returns -1, so the whole file is held in memory
            // before being decoded as UTF-8.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
