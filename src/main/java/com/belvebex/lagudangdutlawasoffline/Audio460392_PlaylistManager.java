package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Manager class for performing background operations (loading, expanding and saving)
 * on a {@link Playlist}.
 *
 */
public class Audio460392_PlaylistManager extends IntentService {

    /**
     * Returns the current {@link Playlist} for the app.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist} for the app.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a boolean indicating whether the status is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper ctx) {
        // Expanding counts as loading because the playlist is still being built.
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a boolean indicating whether the status is {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSaving(ContextWrapper ctx) {
        // Expanding also counts as saving, since an expand can end with a save.
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a boolean indicating whether the status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a {@link PlaylistStatus} derived from the saved status in the app's SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                ctx.getSharedPreferences("com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(statusPrefs != null && statusPrefs.contains("STATUS")) {
            // The stored string must be an exact PlaylistStatus name, or valueOf throws
            // IllegalArgumentException; setStatus only ever writes status.name().
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio460392_PlaylistManager() {
        super("Audio460392_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.";
    }

    // Action for loading the current playlist
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Action for expanding the current playlist
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Action for saving the current playlist
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Action for cancelling the current loading/expansion operations
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Intent key to identify the relative file path
    private static final String EXTRA_FILENAME = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME";
    // Intent key to identify the playlist's ID
    private static final String EXTRA_PLAYLIST_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.PLAYLIST_ID";
    // Intent key to identify the current status
    private static final String EXTRA_STATUS = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS";
    // Intent key to identify the max. age (in millisecs) of a
    // playlist file
    private static final String EXTRA_MAX_AGE = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent key to identify the ID for the titles array
    private static final String EXTRA_TITLES_ID =
            "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID";
    // Intent key to identify the ID for the descriptions array
    private static final String EXTRA_DESCRIPTIONS_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Intent key to identify the ID for the track types array
    private static final String EXTRA_TRACK_TYPES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Intent key to identify the ID for the files array
    private static final String EXTRA_FILES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID";
    // Intent key to request saving the playlist after it was expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast Action: Loading of the playlist completed successfully
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    // Broadcast Action: Loading of the playlist failed
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast Action: Saving of the playlist completed successfully
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    // Broadcast Action: Expansion of the playlist completed successfully
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    // Broadcast Action: An error occurred
    private static final String BROADCAST_ERROR = getActionPrefix() +
            "broadcast.ERROR";
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Convenience method for creating an intent that loads the playlist
     * from the given file, without a limit on the file's age.
     */
    static Intent loadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns the age check off in loadPlaylist, which only tests when
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // A cancelled read leaves playlist null and the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.savedAtMillis;
                    // A negative age means the file's timestamp is in the future, which is also
                    // stale. With a max age of 86400000 and a file written 25 hours ago, age is
                    // 90000000, so the status becomes STALE and null is returned.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Sets up this service's {@link LocalBroadcastManager} instance.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        // onCreate runs before any intent arrives, so broadcaster is set before any broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String playlistFile, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can rebuild it with valueOf.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFile != null) {
            localIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if(playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Cancels any ongoing load (unless saving) or expand operation before the service is destroyed.
     */
    @Override
    public void onDestroy(){
        // A save in progress is not marked cancelled, so a write already underway is left to
        // finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the status in this reference and saves it to
     * the app's SharedPreferences so that it can be read when the
     * app's task resumes.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so this instance sees the new status even if the preferences
        // cannot be written.
        this.status = status;
        SharedPreferences statusPrefs =
                getSharedPreferences("com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager",
                        Context.MODE_PRIVATE);
        if(statusPrefs != null)
        {
            SharedPreferences.Editor editor =
                    statusPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Saves the playlist to its file.
     */
    private void savePlaylist(Playlist playlist, String fileLocation) {
        // A null playlist or a null or empty file name fails at once without writing.
        if(playlist == null || fileLocation == null || "".equals(fileLocation)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileLocation, null);
        }
        else {
            // Set here as well as in ACTION_SAVE because the expand-then-save path reaches this
            // without passing through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileLocation);
                // SAVED is set only after write returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                // Playlist saved
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileLocation);
                broadcaster.sendBroadcast(localIntent);
            } catch(IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileLocation, null);
            }
        }
    }

    /**
     * Intents are handled one at a time on the worker thread. ACTION_CANCEL matches no branch here
     * because onStartCommand acts on it directly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String fileLocation = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours and applies only when the extra is absent; loadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                        86400000L);
                if (fileLocation == null || "".equals(fileLocation)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileLocation, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileLocation, maxAgeMillisecs);
                    // Cancellation wins over a loaded result. cancelled is only ever set to true,
                    // so every later load in this service instance reports CANCELLED_LOADING.
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileLocation, null);
                    }
                    else if(playlist != null) {
                        // Playlist loaded
                        if(playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and before the
                            // broadcast, so receivers see the new one.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileLocation);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the read was cancelled without an
                        // exception.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileLocation);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // If there is no base playlist, report an error
                if(basePlaylist != null) {
                    String playlistID = basePlaylist.id;
                    // IDs of the titles, descriptions, track types and files array resources
                    int titlesID = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    int filesID = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    final String fileLocation = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving is requested only for a non-empty name. A null name still passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(fileLocation)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if(basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the base playlist's id and name, and the next
                            // lines copy the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesID);
                                String[] titles = resources.getStringArray(titlesID);
                                String[] descriptions = resources.getStringArray(descriptionsID);
                                String[] trackTypes = resources.getStringArray(trackTypesID);
                                expander.directory = basePlaylist.directory;
                                expander.artwork = basePlaylist.artwork;
                                expander.category = basePlaylist.category;
                                expander.metadata = basePlaylist.metadata;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build never
                    // replaces the current playlist.
                    if(expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        // Playlist expanded
                        if(expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(save){
                            savePlaylist(expandedPlaylist, fileLocation);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                // savePlaylist reads the shared playlist as it is when this intent is handled, not
                // when it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * A {@link android.app.Service#onStartCommand(Intent, int, int)} override
     * that handles a cancel intent right away: it sets the cancellation flag,
     * cancels the running operations and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID){
        // This runs on the main thread, so a cancel takes effect while an earlier intent is still
        // being handled instead of waiting in the queue.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }
}
