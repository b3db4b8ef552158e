/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording progress as a
 * PlaylistStatus both in a field and in private SharedPreferences so that other components can
 * poll it through readStatus and the is* helpers. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error carrying the status name and an optional filename or
 * playlist id. A loaded or expanded playlist is kept in a static field shared with callers, and
 * EXPAND works on that field, so a successful LOAD or a setCurrentPlaylist call must come before
 * it. Cancellation arrives through onStartCommand on the main thread while work runs on the worker
 * thread, which is why the shared fields are volatile.
 */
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

public class Audio460394_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus; broadcastError, the NOT_LOADED broadcast and
     * onDestroy read it from here rather than from preferences.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile file;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never cleared, so once set it cancels
     * every later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio460394_PlaylistManager() {
        super("Audio460394_PlaylistManager");
        // The preferences copy keeps its previous value until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    final static String ACTION_PREFIX = "com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.";
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    final static String EXTRA_PREFIX = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String PLAYLIST_PREFS_NAME = "com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager";
    private final static String PLAYLIST_PREFS_STATUS_KEY = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null,
     * with status NOT_FOUND, ERROR_LOADING or STALE, or left at LOADING when the load was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        file = new Playlist.PlaylistFile();
        if (file != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                file.load(this, filename);
                // Status stays LOADING here, as set by onHandleIntent, when the load was cancelled.
                if (file.isCancelled() || file.isFailed()) {
                    // Cancelled: leave the status unchanged. Failed: ERROR_LOADING.
                    if (file.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillisecs = now - file.savedAtMillis;
                    // With maxAge 86,400,000 (one day) and a file saved 2 hours earlier, age is
                    // 7,200,000 and the file is read; saved 25 hours earlier it is STALE. A
                    // negative age, meaning savedAtMillis is later than now, also counts as stale.
                    // maxAge of 0 or less skips the check.
                    if (maxAgeMillisecs <= 0 || !(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        playlist = file.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }  catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not an enum
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PLAYLIST_PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio460394_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips writing entirely and goes straight to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = playlist == null || filename == null || "".equals(filename);
        if (!error) {
            // Set here too because the expand path calls this method directly, without passing
            // through the SAVE branch of onHandleIntent.
            setStatus(PlaylistStatus.SAVING);
            file = new Playlist.PlaylistFile(playlist);
            if (file != null) {
                try {
                    file.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();

                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is passed, so the error broadcast carries only the status and, when
            // not null, the filename.
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so each caller sets the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here, so callers wait for expansion as well as for the file
        // read.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short; an ongoing load is
        // only flagged cancelled through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (file != null) {
                if (file.isLoading() || file.isSaving()) {
                    file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day in milliseconds when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A load counts as cancelled if a CANCEL arrived, or if the file or expander
                    // was flagged cancelled by onStartCommand or onDestroy.
                    boolean notCancelled = !(cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled()));
                    if (!notCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING for a load that was cut short.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Catches a CANCEL that arrived before the expander was created, since there
                    // is no expander yet for onStartCommand to cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are handed to addTracks side by side, one entry
                                // per track.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits directory, category, metadata and
                                // artwork from the current one.
                                expander.directory = playlist.directory;
                                expander.category = playlist.category;
                                expander.metadata = playlist.metadata;
                                expander.artwork = playlist.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    boolean notCancelled = !(expander != null && expander.isCancelled());
                    if (!notCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers and a following SAVE see it.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Writing the expanded playlist to the file lets a later LOAD read it
                        // directly.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this point, which may have come from a
                // LOAD, an EXPAND or setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (file != null) {
                    file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels a running expander
                // again; the CANCEL intent still goes to super and reaches onHandleIntent, where
                // it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
