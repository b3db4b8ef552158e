/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by action
 * intents. Progress is kept in a volatile status field and mirrored to private shared preferences,
 * so other components can poll it through the static read helpers. Results go out as local
 * broadcasts. A successful load or expand stores the playlist in the static loadedPlaylist, which
 * EXPAND and SAVE then read, so one of those (or setLoadedPlaylist) must come first. CANCEL is
 * handled in onStartCommand on the main thread by setting flags that the worker checks after
 * loading and expanding.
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

public class Audio460390_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so
     * receivers can match the broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance within the process; the two success broadcasts
     * write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;


    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving: loadPlaylist and savePlaylist each replace it, and
     * onDestroy and onStartCommand cancel through it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;


    public Audio460390_PlaylistManager()
    {
        super("Audio460390_PlaylistManager");
    }


    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Stays UNKNOWN when the preferences file lacks the key, i.e. before setStatus has ever
        // run.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (pref != null)
        {
            if (pref.contains(PREF_STATUS))
                retVal = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus st = readStatus(ctx);
        // EXPANDING counts here and in isSaving too, so during an expansion both isLoading and
        // isSaving return true.
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus st = readStatus(ctx);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }


    public static String getActionPrefix() { return ACTION_PREFIX; }


    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast helper runs; onCreate runs before the first
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; otherwise a running load or save is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                //...stop loading playlist...
                if ((loader.isLoading()) || (loader.isSaving()))
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null)
        {
            //...stop expanding playlist...
            if ((expander.isRunning()) || (expander.isPending()))
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent;
                // createLoadIntent always sends 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                // A null or empty name ends with ERROR_LOADING; with null, broadcastError adds no
                // filename extra.
                if ((filename == null) ||
                    ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The expander field keeps its value from an earlier EXPAND handled by this
                // instance, so its cancelled state also turns this load into CANCELLED_LOADING.
                if ((cancelled) || (((loader != null) && (loader.isCancelled()))) || (((expander != null) && (expander.isCancelled()))))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On null, the not-loaded broadcast carries whatever status loadPlaylist set:
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = Audio460390_PlaylistManager.getLoadedPlaylist();

                // EXPAND has nothing to work on until a load or setLoadedPlaylist has filled the
                // static playlist.
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String sourcePlaylistId = sourcePlaylist.id;

                // Each id defaults to 0 when absent, and all four are passed to getStringArray, so
                // callers must supply every one of them.
                final int albumFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int albumTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int albumDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int albumTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled)
                {
                    final Resources res = this.getResources();

                    if (res != null)
                    {
                        // The expander starts from the source's id and name, and the next lines
                        // copy its directory, artwork, category and metadata, so the built
                        // playlist keeps them.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null)
                        {
                            final String[] albumFiles = res.getStringArray(albumFilesResId);
                            final String[] albumTitles = res.getStringArray(albumTitlesResId);
                            final String[] albumDescriptions = res.getStringArray(albumDescriptionsResId);
                            final String[] albumTrackTypes = res.getStringArray(albumTrackTypesResId);

                            expander.directory = sourcePlaylist.directory;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.category = sourcePlaylist.category;
                            expander.metadata = sourcePlaylist.metadata;

                            playlist = expander.addTracks(albumFiles, albumTitles, albumDescriptions, albumTrackTypes).build();
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // Checked after build so that a cancel arriving during the expansion still ends as
                // CANCELLED_EXPANDING and no result is broadcast.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (playlist != null)
                {
                    // AudioService is given the source playlist, while broadcastPlaylistExpanded
                    // replaces the static loaded playlist with the expanded one before any save.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and falls back to ERROR_SAVING when no playlist
                // is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio460390_PlaylistManager.getLoadedPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //...cancellation is handled in onStartCommand...
            }
        }
    }

    /**
     * Returns the playlist only on the FRESH path; every other path returns null after setting the
     * status, except cancellation, which leaves the status for onHandleIntent to set to
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // Taken before load, so time spent loading does not add to the computed age.
                final long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled())
                    return playlist;

                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: saved 30 hours ago with a 24-hour limit gives 108,000,000 > 86,400,000,
                // so the file is STALE. A negative age, a save time later than now, is STALE too.
                final long ageMillisecs = currentMillisecs - loader.savedAtMillis;

                // A limit of 0 or less skips the age test, so any saved file is accepted.
                if (maxAgeMillisecs > 0L)
                {
                    if ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // read runs only after the age test passes, so a stale file is never read.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                //...at this point we have a fresh, fully loaded playlist...
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException ignored)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistFile that replaces loader. Success sets SAVED and
     * broadcasts the filename; every other path, including an IOException, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field, which the broadcast helpers read for their status extra, and
     * writes it with commit(). commit() writes synchronously, so readStatus elsewhere sees the new
     * value at once; blocking here is acceptable on the worker thread. Callers set the status
     * before broadcasting so the extra is current.
     */
    private void setStatus(final PlaylistStatus st)
    {
        status = st;

        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null)
            {
                edit.putString(PREF_STATUS, st.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name; the filename and playlist id extras are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist in the static field before sending, since the intent carries only the
     * id; receivers fetch the object with getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio460390_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the error broadcast, this one means the load ran without cancellation but produced no
     * playlist; the status extra tells why.
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the static loaded playlist with the expanded one, so a later SAVE writes the
     * expanded version.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio460390_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. This
     * is how CANCEL can reach a load or expansion already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                //...set cancelled flag...
                cancelled = true;

                // Flags a loader in any state, unlike onDestroy, which checks isLoading or
                // isSaving and the SAVING status first.
                if (loader != null)
                {
                    //...stop loading playlist...
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    //...stop expanding playlist...
                    expander.cancel();
                }

                //...stop service...
                stopSelf();
            }
        }

        // The CANCEL intent is still queued through super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends a maximum age of 0, so the load accepts the saved file however old it is.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
