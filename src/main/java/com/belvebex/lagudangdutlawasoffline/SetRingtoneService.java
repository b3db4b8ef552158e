/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, the asset folder and the
 * type from the intent. copyToPublicFolder streams the track from openSource into the public
 * folder for that type, addToMediaStore registers the copy, and the returned content Uri becomes
 * the system default for the type. The three steps run in that order inside one try, so an
 * IOException or RuntimeException skips the rest and reports ERROR. The outcome goes out as a
 * local broadcast and as a toast posted to the main thread.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it into the public Ringtones/Notifications/Alarms folder, adds it to the media store and sets
 * it as the default. Broadcasts RINGTONE_SET or ERROR and toasts the outcome.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and the result actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        try {
            final Uri soundUri = addToMediaStore(copyToPublicFolder(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            set = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        final Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // The label follows the type, e.g. type 4 puts alarm_sound into sound_set; a failure uses
        // sound_not_set for every type.
        final String message = set ? getString(R.string.sound_set, getString(typeLabel(type))) : getString(R.string.sound_not_set);
        // onHandleIntent runs off the main thread, so the toast is posted through a Handler on the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static int typeLabel(int type) {
        // Any type other than 2 or 4 gets the ringtone label, matching the folder choice in
        // copyToPublicFolder.
        return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
    }

    /**
     * The asset, else the downloaded copy of the URL, else the URL itself.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a non-empty folder, the asset path is folder/uri, e.g. folder "music" and uri
            // "a.mp3" open "music/a.mp3"; otherwise the uri alone is used.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // An entry marked downloaded whose file no longer exists falls through to opening the URL.
        if (cache != null && cache.isDownloaded(item.uri)) {
            final File file = new File(cache.getPath(item.uri));
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        return new URL(item.uri).openStream();
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy is named after the last segment of the uri's path, e.g. "songs/a.mp3" becomes
        // a.mp3; an existing file with that name is overwritten.
        final File target = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

        // The source is opened only after the folder exists. The nested finally blocks close out
        // first and then in, even when the copy throws.
        final InputStream in = openSource(item, folder);
        try {
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }

    /**
     * Replaces any earlier entry for the same file, so setting it again works.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The match is on the DATA column, the absolute path, so only rows for this exact file are
        // removed before the new insert.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For types 1, 2 and 4, exactly one of the three flags is true; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert result becomes an IOException, so onHandleIntent reports ERROR instead of
        // setting a null default.
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }
}
