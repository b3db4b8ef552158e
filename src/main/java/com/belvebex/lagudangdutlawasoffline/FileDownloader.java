/*
 * Runs HTTP downloads one intent at a time on the IntentService worker thread, streaming each body
 * into a ".part" file and renaming it over the target only after a complete read. Each stage is
 * sent as a local broadcast built by result, which copies the request's extras so receivers can
 * tell which request it belongs to. A CANCEL intent is handled twice: onStartCommand adds its URI
 * to cancelled at once on the main thread, so a running fetch loop and queued requests see it, and
 * onHandleIntent removes the URI when the worker reaches that CANCEL intent in queue order.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per intent over HTTP into TO_PATH (written to TO_PATH + ".part", then renamed)
 * and broadcasts DOWNLOADING, PROGRESS (at most twice a second), then DOWNLOADED, CANCELLED or
 * ERROR. An intent with the CANCEL action cancels the running or queued downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /** Milliseconds between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URIs cancelled by a CANCEL intent that has not been handled yet. Downloads queued before that
     * intent see the flag; handling the CANCEL intent itself clears it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so the flag takes
        // effect immediately instead of waiting behind the downloads queued ahead of it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelled.add(fromUri);
        }
        // The CANCEL intent is queued too; its later arrival in onHandleIntent is what clears the
        // flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // The worker reaches this only after every request queued before the cancel has been
        // handled, so removing the URI here lets requests sent after the cancel download again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }

        if (cancelled.contains(fromUri)) {
            send(result(intent, "CANCELLED"));
            return;
        }

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Unless OVERWRITE is true, an existing target counts as done and nothing is fetched, but
        // DOWNLOADED is still broadcast so listeners update the same way.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            send(result(intent, "DOWNLOADED"));
            return;
        }

        send(result(intent, "DOWNLOADING"));
        // Writing to the side file keeps any existing target intact until the full body has
        // arrived.
        File part = new File(toPath + ".part");
        try {
            if (fetch(intent, fromUri, part)) {
                // The old target is removed first so the rename can take its place; a failed
                // rename goes through the ERROR path below and the part file is deleted.
                if (target.exists())
                    target.delete();
                if (!part.renameTo(target))
                    throw new IOException("Cannot rename " + part.getName());
                send(result(intent, "DOWNLOADED"));
            } else {
                part.delete();
                send(result(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            part.delete();
            Intent error = result(intent, "ERROR");
            // Some IOExceptions carry no message, so the exception's own string is sent instead to
            // keep ERROR_MESSAGE non-null.
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            send(error);
        }
    }

    /**
     * Writes the body of fromUri into part. Returns false when the download was cancelled.
     */
    private boolean fetch(Intent intent, String fromUri, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any code other than 200, including 206 or an unfollowed redirect, becomes an ERROR
            // broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                // Only the media type before any parameters is compared, case-insensitively; for
                // example "Text/HTML; charset=UTF-8" becomes "text/html" and is rejected if that
                // type is in the list.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type))
                        throw new IOException("Unacceptable content type " + contentType);
                }
            }

            // HttpURLConnection reports -1 when the length is unknown, so receivers can get
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            // Starting at 0 makes the first chunk always broadcast, because the elapsed-realtime
            // clock is far past 500 ms.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops within one buffer; returning
                    // false still runs the finally blocks that close the streams and disconnect.
                    if (cancelled.contains(fromUri))
                        return false;
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles PROGRESS: after a broadcast at 1000 ms, chunks at 1200 and 1400 ms
                    // send nothing and the chunk at 1500 ms sends the next one.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytesRead);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
                // A cancel that arrives after the last read still counts, so the part file is
                // dropped instead of renamed.
                return !cancelled.contains(fromUri);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast that echoes the request's cache filename, URI, path and autoplay extras.
     */
    private Intent result(Intent request, String name) {
        // The action name is the stage appended to BROADCAST, for example the broadcast prefix
        // followed by "PROGRESS"; receivers filter on these actions with the default category.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The autoplay intent is copied only when the request carried one.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
