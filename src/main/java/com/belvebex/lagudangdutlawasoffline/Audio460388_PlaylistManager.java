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

public class Audio460388_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX
		= "com.belvebex.lagudangdutlawasoffline.Audio460388.PlaylistManager.";

	/**
	 * Intent action to load a playlist file asynchronously. Takes an extra
	 * named {@link EXTRA_FILENAME} giving the file to load the playlist from.
	 *
	 * If the response is a successful load, an Intent with action
	 * {@link BROADCAST_PLAYLIST_LOADED} will be broadcast, containing extras
	 * named
	 * {@link EXTRA_FILENAME},
	 * {@link EXTRA_PLAYLIST_ID}.
	 *
	 * If the response is a failed load, an Intent with action
	 * {@link BROADCAST_PLAYLIST_NOT_LOADED} will be broadcast containing an
	 * extra named {@link EXTRA_STATUS}.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action to expand the current playlist with data from string
	 * resources in an Android Resources object, optionally saving the
	 * expanded playlist to a file after expansion has completed.
	 *
	 * The Intent should contain the resource IDs of four string-array resources
	 * in extras named
	 * {@link EXTRA_FILES_RES_ID},
	 * {@link EXTRA_TITLES_RES_ID},
	 * {@link EXTRA_DESCRIPTIONS_RES_ID}, and
	 * {@link EXTRA_TRACK_TYPES_RES_ID}.
	 *
	 * If {@link EXTRA_SAVE_AFTER_EXPANDING} is true, then the new playlist will be
	 * saved to the filename passed in an extra named {@link EXTRA_FILENAME}.
	 *
	 * If the playlist is expanded, then an Intent with action
	 * {@link BROADCAST_PLAYLIST_EXPANDED} will be broadcast, containing an
	 * extra named {@link EXTRA_PLAYLIST_ID}. Otherwise an Intent with action
	 * {@link BROADCAST_ERROR} will be broadcast.
	 *
	 * During expansion, the #Status will be EXPANDING.
	 *
	 * After successful expansion, the #Status will be EXPANDED,
	 * and after unsuccessful expansion, it will be ERROR_EXPANDING.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action to save the current playlist to a file whose name is
	 * specified in an extra named {@link EXTRA_FILENAME}.
	 *
	 * If a playlist is not currently loaded, then the ERROR_SAVING status is
	 * stored and an Intent with action {@link BROADCAST_ERROR}
	 * containing an extra named {@link EXTRA_STATUS} is broadcast.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent action to cancel any current task. This action does not have any
	 * extras. The service stops itself after receiving it.
	 */
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/**
	 * Prefix of the extra names.
	 */
	private static final String EXTRA_PREFIX =
		"com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.";
		
	/**
	 * Name of the playlist file to load or save.
	 * <p>
	 * Type: String
	 */
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	/**
	 * The resource ID of a String array resource containing the filenames of
	 * files to expand a playlist with.
	 */
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * The resource ID of a String array resource containing the titles of
	 * files to expand a playlist with.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * The resource ID of a String array resource containing the descriptions of
	 * files to expand a playlist with.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * The resource ID of a String array resource containing the track types of
	 * files to expand a playlist with.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * The ID of the playlist that a broadcast concerns.
	 * <p>
	 * Type: String
	 */
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The name of the #Status of the manager when the broadcast was sent.
	 * <p>
	 * Type: String
	 */
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	/**
	 * Boolean extra that triggers saving the playlist after it is expanded.
	 * The name of the filename to save is passed in an extra named
	 * {@link EXTRA_FILENAME}.
	 * <p>
	 * Type: boolean
	 * <p>
	 * @see {@link ACTION_EXPAND}
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The maximum age of a playlist file that is still loaded; older files
	 * are reported as stale. Zero or less accepts any age.
	 * <p>
	 * Type: long
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Broadcast action when a playlist has been loaded successfully.
	 * 
	 * <p>
	 * Extras for this broadcast:
	 * 
	 * {@link EXTRA_FILENAME}
	 * (type: String)
	 * 
	 * {@link EXTRA_PLAYLIST_ID}
	 * (type: String).
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action when a playlist could not be loaded properly.
	 * 
	 * <p>
	 * Extras for this broadcast:
	 * 
	 * {@link EXTRA_STATUS}
	 * (type: String)
	 * 
	 * {@link EXTRA_FILENAME}
	 * (type: String).
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action when a playlist has been expanded successfully.
	 * 
	 * <p>
	 * Extras for this broadcast:
	 * 
	 * {@link EXTRA_PLAYLIST_ID}
	 * (type: String).
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action when a playlist has been saved successfully.
	 * 
	 * <p>
	 * Extras for this broadcast:
	 * 
	 * {@link EXTRA_FILENAME}
	 * (type: String).
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action when an operation failed or was cancelled.
	 * 
	 * <p>
	 * Extras for this broadcast:
	 * 
	 * {@link EXTRA_STATUS}
	 * (type: String)
	 * 
	 * {@link EXTRA_FILENAME}, if known
	 * (type: String)
	 * 
	 * {@link EXTRA_PLAYLIST_ID}, if known
	 * (type: String).
	 */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	private static final String SHARED_PREFERENCES_NAME =
		"com.belvebex.lagudangdutlawasoffline.Audio460388.PlaylistManager";

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Kept in memory and also persisted by setStatus, so other components can read it through
	 * readStatus without a reference to this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * works on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset, so it affects every later
	 * intent handled by this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * When a playlist is loaded or expanded with this manager, it is stored
	 * here so it does not have to be explicitly passed to the save method.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the last stored #Status from the shared preferences.
	 * 
	 * @param contextWrapper 
	 * 
	 * @return The stored #Status of this manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(preferences != null &&
			preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException for a stored name that matches no Status
			// constant.
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Provides access to the current playlist.
	 * 
	 * @return The playlist object for the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Used to set the playlist that is returned by {@link getCurrentPlaylist}.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates an instance of the service.
	 */
	public Audio460388_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audio460388_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio460388_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it reports the last value written by any instance,
		// whether or not the service is running now.
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader field also holds the file being saved (see savePlaylist), so it is not
		// cancelled while a save is in progress.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null &&
				(loader.isLoading() ||
					loader.isSaving()))
			{
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if(expander != null &&
			(expander.isPending() ||
				expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 *
	 * @see {@link IntentService}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_SAVE.equals(action))
			{
				// savePlaylist replaces this with ERROR_SAVING when no playlist is loaded or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);

				// Save the currently loaded playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs =
					intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					// A null filename leaves out the filename extra, but an empty one is still
					// sent.
					broadcastError(filename, null);
					return;
				}
								
				Playlist playlist =
					loadPlaylist(filename, maxAgeMillisecs);

				// Loading may have been cancelled in the meantime.
				
				if(this.cancelled ||
					(loader != null && loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				else if(playlist != null)
				{
					if(playlist != null)
					{
						Intent successIntent = new Intent();
						successIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
						successIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so receivers already get the new playlist from
						// getCurrentPlaylist.
						currentPlaylist = playlist;

						successIntent
							.putExtra(EXTRA_FILENAME, filename);
						successIntent
							.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(successIntent);
					}
				}
				else
				{
					// The playlist is either too old (never if {@link
					// maxAgeMillisecs} <= 0) or could not be
					// loaded.
				
					Intent errorIntent =
						new Intent();
					errorIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
	
					// The value is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
					// loader is cancelled without throwing.
					errorIntent
						.putExtra(EXTRA_STATUS, status.name());
					errorIntent
						.putExtra(EXTRA_FILENAME, filename);
	
					broadcaster.sendBroadcast(errorIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;

				// Read once, so the whole expansion works on the same playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist predecessorPlaylist = currentPlaylist;

				if(predecessorPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				String playlistId = predecessorPlaylist.id;
				
				// A missing extra gives 0, and getStringArray then throws
				// Resources.NotFoundException.
				final int filesResourceId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename)
					&& intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, predecessorPlaylist.id);
					return;
				}
				else
				{
					// Perform the actual expansion:

					final Resources resources = getResources();
					if(resources != null)
					{
						this.expander =
							new Playlist.PlaylistExpander(predecessorPlaylist.id,
							predecessorPlaylist.name);
						
						if(expander != null)
						{
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResourceId);

							// The play rules are copied so the expanded playlist keeps the
							// predecessor's limits.
							expander.directory = predecessorPlaylist.directory;
							expander.artwork = predecessorPlaylist.artwork;
							expander.category = predecessorPlaylist.category;
							expander.metadata = predecessorPlaylist.metadata;
							playlist =
								expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Checked after build, so a cancel during expansion discards the built playlist.
				if(this.expander != null &&
					this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the predecessor, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(predecessorPlaylist);
					
					if(playlist != null)
					{
						Intent successIntent = new Intent();
						successIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;

						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(successIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the final stored status is
					// SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled; the reason is
	 * stored as the status.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field so that a cancel from onStartCommand or onDestroy can reach it
		// during load.
		loader = new Playlist.PlaylistFile();
		
		if(loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not add to its
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);

				if(!loader.isCancelled() &&
					!loader.isFailed())
				{
					final long ageMillisecs =
						currentTimeMillis - loader.savedAtMillis;

					// Example: with the 86400000 ms limit, a file written 25 hours ago has an age
					// of 90000000 ms and is STALE. A timestamp in the future gives a negative age,
					// which is also STALE unless the limit is zero or less.
					if((maxAgeMillisecs <= 0) ||
						((ageMillisecs >= 0) &&
							(ageMillisecs <= maxAgeMillisecs)))
					{
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The playlist file is too old.
						setStatus(PlaylistStatus.STALE);
						
						playlist = null;
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with intents still queued,
				// and onDestroy then cancels the remaining work.
				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }


	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused, so a cancel arriving during a save also marks this file
			// object as cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent successIntent = new Intent();
					successIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
					successIntent
						.addCategory(Intent.CATEGORY_DEFAULT);

					successIntent
						.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(successIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if(preferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if(preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());

				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the current status, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent
			.setAction(BROADCAST_ERROR);
		errorIntent
			.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent
			.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent
				.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent
				.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(errorIntent);
	}


}
