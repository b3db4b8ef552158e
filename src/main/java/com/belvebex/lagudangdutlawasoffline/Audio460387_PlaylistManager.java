/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. A load intent reads a playlist file through Playlist.PlaylistFile,
 * checks its age and stores the result in the static currentPlaylist. An expand intent rebuilds
 * currentPlaylist with tracks from four string-array resources and can then save it; a save intent
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can read progress from other components. A
 * cancel intent is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after loading or building.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460387_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX;
	private static final String ACTION_PREFIX;
	private static final String BROADCAST_PREFIX;
	private static final String PREF_PREFIX;
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_STATUS;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String PREF_STATUS;
	private static final String ACTION_LOAD;
	private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;
	protected static final String BROADCAST_ERROR;
	protected static final String BROADCAST_PLAYLIST_LOADED;
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED;
	protected static final String BROADCAST_PLAYLIST_EXPANDED;
	protected static final String BROADCAST_PLAYLIST_SAVED;
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final Playlist NO_PLAYLIST = null;
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared by every instance in the process; it is replaced after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	static {
		PREF_PREFIX = "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager";
		ACTION_PREFIX = getActionPrefix();
		BROADCAST_PREFIX = "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.";
		EXTRA_PREFIX = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.";
		// The compiler requires BROADCAST_PREFIX to be assigned above before these blank finals
		// can read it; the ACTION_ and EXTRA_ names below depend on their prefixes in the same
		// way.
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		PREF_STATUS = "STATUS";
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	}

	public Audio460387_PlaylistManager() {
		super(Audio460387_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460387_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, invalid, cancelled or unreadable. A cancelled
	 * file leaves the status as the caller set it; an invalid one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedPlaylist = NO_PLAYLIST;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {
			return loadedPlaylist;
		}
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the file's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				// A positive max age rejects files saved too long ago or dated in the future
				final long age = now - playlistLoader.savedAtMillis;
				// Example with a one-day max age of 86400000: a file saved one hour earlier has
				// age 3600000 and is read as FRESH, while one saved two days earlier has age
				// 172800000, becomes STALE and yields null.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					loadedPlaylist = playlistLoader.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent sets
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load reaches this point with neither branch taken, so the status stays
			// at LOADING until onHandleIntent changes it.
			return loadedPlaylist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; any stored string comes from setStatus as an
	 * enum name, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio460387_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success the status
	 * is SAVED and a PLAYLIST_SAVED broadcast carries the filename; an IOException gives
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so isExpanding and the other static helpers see the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * All three helpers read the status saved in preferences, not the service field, so they work
	 * without a running instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == getStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast relies on this manager, which is set here before any intent reaches
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING; a running or pending
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without the extra falls back to the one-day default.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				// Checked after loading, so a cancel that arrived during the read reports
				// CANCELLED_LOADING and drops any playlist that was read.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED broadcast carries the status that loadPlaylist set, for example
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (loadedPlaylist == null) {
					Intent brintent = new Intent();
					brintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					brintent.addCategory(Intent.CATEGORY_DEFAULT);
					brintent.putExtra(EXTRA_STATUS, status.name());
					brintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brintent);
					return;
				}
				if (loadedPlaylist != null) {
					Intent brintent = new Intent();
					brintent.setAction(BROADCAST_PLAYLIST_LOADED);
					brintent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before broadcasting, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = loadedPlaylist;
					brintent.putExtra(EXTRA_FILENAME, filename);
					brintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(brintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// Expansion works only from currentPlaylist; without one the status is
				// ERROR_EXPANDING and the error broadcast has no playlist id.
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra gives 0, and each of the four IDs must name a string-array
					// resource for getStringArray to return.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Directory, artwork, category and metadata are copied from the
								// current playlist, so the expanded playlist keeps them.
								playlistExpander.directory = playlist.directory;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.category = playlist.category;
								playlistExpander.metadata = playlist.metadata;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						}
					}
					// Checked after building, so a cancel sent while tracks were being added
					// reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent brintent = new Intent();
							brintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so the file
							// written below holds the expanded tracks.
							currentPlaylist = expandedPlaylist;
							brintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(brintent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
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
				// savePlaylist may change this SAVING status to ERROR_SAVING at once if there is
				// no current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so a cancel reaches a
		// loader or expander while the worker is still busy. The cancelled flag is not cleared in
		// this class, so later load or expand intents in the same instance report cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
