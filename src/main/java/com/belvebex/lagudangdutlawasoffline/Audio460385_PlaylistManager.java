/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent runs one queued intent at a time. ACTION_CANCEL
 * is caught earlier, in onStartCommand on the main thread, where it flags the live store and
 * expander so the running job can stop. Each status change is kept in a volatile field and also
 * written to SharedPreferences, so the static getStatus can read it from other components. The
 * loaded or expanded playlist lives in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE take as input, so a load has to come first.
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

public class Audio460385_PlaylistManager
extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * This field is written on the worker thread and read on the main thread in onDestroy and
	 * onStartCommand, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and the expander belong to the latest job and are replaced on each load, save or
	 * expand, so a cancel reaches only the newest ones.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand writes this flag, and only to true, so it holds for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public Audio460385_PlaylistManager() {
		super("Audio460385_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
 
    @Override
	public void onDestroy() {
    	// A save in progress is left to finish. A load, or a save begun while the status is
    	// something other than SAVING, is marked cancelled.
    	if (this.status != PlaylistStatus.SAVING && this.store != null) {
    		if (this.store.isLoading() || this.store.isSaving()) {
    			this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    		}
    	}
    	if (this.expander != null) {
    		if (this.expander.isRunning() || this.expander.isPending()) {
    			this.expander.cancel();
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
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// defaults to one day
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	final Playlist playlist;
        		// A null or empty file name yields ERROR_LOADING and an error broadcast, without
        		// touching the file.
        		if (fileName != null && !"".equals(fileName)) {
            		playlist = loadPlaylist(fileName, maxAgeMillis);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
            	}
        		
            	// Cancellation is checked after loadPlaylist returns and takes precedence even
            	// when a playlist was read.
            	if (cancelled ||
        			this.store != null && this.store.isCancelled() ||
        			this.expander != null && this.expander.isCancelled()
            	) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(fileName, null);
        		}
        		else if (playlist != null) {
		    		if (playlist != null) {
	            		final Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// currentPlaylist is set before sending, so receivers that call
	                	// getCurrentPlaylist see the new playlist.
	                	currentPlaylist = playlist;
	                	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
		    		}
        		}
            	else {
            		// Here the playlist is null without a cancel, and the status loadPlaylist left
            		// (STALE, NOT_FOUND or ERROR_LOADING) goes out in EXTRA_STATUS.
            		final Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// The root is whatever was last loaded or expanded. With no root, the branch at
        		// the end reports ERROR_EXPANDING.
        		final Playlist root = currentPlaylist;
            	Playlist playlist = null;
        		String rootUuid = null;
        		if (root != null) {
        			rootUuid = root.id;
	        		int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
	
	        		// The four array resource ids default to 0 when absent and are passed straight
	        		// to getStringArray.
	        		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving is requested only when the flag is set and the name is not empty.
	        		// savePlaylist does its own null check.
	        		final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		    		if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, root.id);
		            	return;
		    		}
		    		else if (root != null) {
			        	final Resources resources = getResources();
			    		if (resources != null) {
			                // A fresh expander copies the root's directory, artwork, category and
			                // metadata, adds tracks from the four parallel arrays, and then
			                // builds.
			                this.expander = new Playlist.PlaylistExpander(root.id, root.name);
			                if (this.expander != null) {
				        		final String files[] = resources.getStringArray(filesResId);
				        		final String titles[] = resources.getStringArray(titlesResId);
				        		final String descriptions[] = resources.getStringArray(descriptionsResId);
				        		final String trackTypes[] = resources.getStringArray(trackTypesResId);
			                	this.expander.directory = root.directory;
				    			this.expander.artwork = root.artwork;
				    			this.expander.category = root.category;
				    			this.expander.metadata = root.metadata;
				            	playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	}
		        		}
		        	}

	    			// A cancel that lands during building discards the built playlist.
	    			if (this.expander != null && this.expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, rootUuid);
		            	return;
	            	}

	        		if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService receives the old root before currentPlaylist is replaced.
		            	// The broadcast carries the new playlist's id.
		            	AudioService.onPlaylistExpanded(root);
                		final Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				currentPlaylist = playlist;
	            		broadcastManager.sendBroadcast(broadcastIntent);
		            	
		            	// The save runs after the EXPANDED broadcast and moves the status on to
		            	// SAVING, then SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding)
		            		savePlaylist(playlist, fileName);
	        		}
	            	else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, rootUuid);
	            	}
	        	}
        		else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
        		}
    		}
    		else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist root = currentPlaylist;
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
    			savePlaylist(root, fileName);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
        		// handled in onStartCommand
    		}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while a job may be running on the worker, so the flags
			// let that job see the cancel. The intent is still passed to super, so it is queued
			// and reaches onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.store != null)
					this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The method returns a playlist only with status FRESH. It returns null after STALE,
	 * NOT_FOUND, ERROR_LOADING or a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistFile();
        if (this.store != null) {
        	try {
    			final long startAtMillis = System.currentTimeMillis();
        		this.store.load(this, filename);
        		if (!this.store.isCancelled() && !this.store.isFailed()) {
        			// Age is the start time minus savedAtMillis. A maxAge of 0 or less skips the
        			// check. For example, with a one-day limit a file saved two hours ago gives
        			// 7200000 ms and counts as fresh, while a save time in the future gives a
        			// negative delta and counts as STALE.
        			final long deltaMillis = startAtMillis - this.store.savedAtMillis;
        			if (maxAgeMillis <= 0 || (deltaMillis >= 0 && deltaMillis <= maxAgeMillis)) {
            			playlist = this.store.read(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
	        		}
        			else {
	                	setStatus(PlaylistStatus.STALE);
                    	return null;
        			}
        		}
        		else if (this.store.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
        	this.setStatus(PlaylistStatus.SAVING);
			// The store wraps the playlist being saved, so onDestroy and a cancel act on this
			// save.
			this.store = new Playlist.PlaylistFile(playlist);
			if (this.store != null) {
				try {
					this.store.save(this, fileName);
	            	setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error path below, which any invalid argument or
					// IOException falls through to.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
		        }
			}
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit writes synchronously, so getStatus in other components sees the new value as soon
        // as this returns.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
	        final SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
	        	editor.putString(STATUS, status.name());
	        	editor.commit();
	        }
		}
	}
	
	private void broadcastError(String fileName, String rootid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is read from the field, so each caller sets the status before calling this
		// method.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (rootid != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, rootid);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/* Static methods */
	
	private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders must use these
	 * constants.
	 */
	private static final String EXTRA_PREFIX = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS = "STATUS";
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
        	// valueOf throws for any string that is not a PlaylistStatus name. setStatus only ever
        	// writes names.
        	status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
