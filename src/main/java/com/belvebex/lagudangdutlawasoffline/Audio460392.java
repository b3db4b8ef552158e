/*
 * Shows one audio playlist, plays it through a bound AudioService and keeps the player controls,
 * the list rows and an on-disk audio cache in step with that service. onCreate either builds a
 * fixed list straight from resource arrays or asks Audio460392_PlaylistManager to load or expand
 * one; the manager's answers come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the list. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes each of those steps. The connection callbacks hand the displayed playlist to the
 * service and run any pending auto-play, AudioServiceReceiver mirrors the service's state into the
 * controls, and CacheSyncTask reconciles cache records in the background. The playlist,
 * audioService and audioCacheService fields are shared by all of these paths, and the shuffle and
 * repeat modes live in named preferences.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row and button listener interfaces so the list adapter and the control buttons
 * call straight back into this activity: onClick handles the player buttons, onTrackClicked plays
 * a tapped row, and onTrackContextMenu builds the long-press menu whose selections arrive in
 * onContextItemSelected.
 */
public class Audio460392 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /*
     * Constants
     */

    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. A
     * track info request first shows PROGRESS_DIALOG, whose preparation starts the lookup;
     * showTrackInfo then removes it and shows TRACK_INFO_DIALOG with the result.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. onTrackContextMenu adds every entry with one of these as its group
     * and the row position as its item id, and onContextItemSelected switches on the group, so
     * each value must stay distinct from the others.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_BACKGROUND = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_START = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it
     * before retrying a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Runtime permission request codes, one per sound type. requestSetSound passes the chosen one
     * straight to requestPermissions, and onRequestPermissionsResult and requestSetSound map it
     * back to the matching RINGTONE_TYPE value.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Sound type values sent to SetRingtoneService and turned into display names by
     * getSoundTypeName. The numbers 1, 2 and 4 equal the platform RingtoneManager type constants
     * for ringtone, notification and alarm.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * File name given to the playlist manager for load, save and expand, and to its loadIntent on
     * the download-and-play path, so all of them refer to the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio460392_playlist.json";

    /**
     * Extra keys shared with the audio and cache services; EXTRA_TRACK_INDEX carries the list row
     * to play and EXTRA_FROM_URI the item URI a cache request is about.
     */
    private static final String EXTRA_TRACK_INDEX = "com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.belvebex.lagudangdutlawasoffline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY";
    /**
     * Action used to start a download through an intent when the cache service is not bound and
     * cannot be called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD";
    private static final String PM_EXTRA_FILENAME = "com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcast actions from the audio service. onStart registers all five for
     * AudioServiceReceiver, which acts on state, position, now-playing text and errors.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.belvebex.lagudangdutlawasoffline.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String RINGTONE_BROADCAST_SET = "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR";

    /**
     * Results from the playlist manager, registered in onStart for PlaylistManagerReceiver; the
     * loaded and expanded actions carry the new list through the manager's static slot rather than
     * the intent.
     */
    private static final String PM_BROADCAST_PLAYLIST_LOADED = "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED = "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED = "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_ERROR = "com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.broadcast.ERROR";

    /*
     * Keys in the activity's own preferences
     */

    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Keys in the per-activity getPreferences store. savePlaybackState writes all three, and
     * refreshList reads PREF_LIST_INDEX back to restore the scroll row.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /*
     * Keys in the shared audio preferences
     */

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the named store from getPrefs. The values are enum names, so getShuffleMode and
     * getRepeatMode parse them with valueOf and a stored string must match a constant.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sharedFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether this activity runs
     * with the material theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker =
            new AndromoActivity.ThemeChecker();

    /*
     * Layout
     */

    private int toolbarColor;
    /**
     * The refresh menu item, kept so showRefreshAction and hideRefreshAction can expand and
     * collapse its action view. It is null before the menu exists and when refreshNeeded is false,
     * in which case progressWanted holds a spinner request until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;

    /*
     * Inner classes
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the audio service into the controls: a state change switches the play and pause
         * buttons, seek bar, clock and blink; a position change moves the seek bar and clock; a
         * text change sets the title; an error replaces the title with the service's message.
         * Broadcasts are ignored unless the service holds the list shown here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Act only on events for the playlist shown here.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            // The state extra must hold the name of a PlaybackState constant, because valueOf is
            // applied to it directly.
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // Extract the state from the broadcast.
                String extraState = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Update the UI.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(extraState);
                switch (playbackState) {
                    // While a track prepares, the pause button is shown and the seek bar and clock
                    // go back to zero so the previous track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop drops the cached seek bar, so it is looked up again here before being
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // If we get "stop" after having "error" set, don't clobber the error message.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    // refreshPlayerUi sets the seek bar maximum, position and duration and starts
                    // progressUpdater, which then reposts itself every second while the service
                    // plays.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                        
                    // Paused keeps the current time blinking. Preparing, Stopped and Playing stop
                    // the blink through stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                
                // Refresh the list always to enable/disable context menus as appropriate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The same position value becomes the seek bar progress and, through TimeFormat,
                // the clock text, so both stay in the scale that refreshPlayerUi set as the seek
                // bar maximum from getDuration.
                if (seekBar != null) {
                    // Extract the position from the broadcast.
                    int extraSeekPosition =
                            intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extraSeekPosition);
                    setCurrentTimeText(TimeFormat.format(extraSeekPosition));
                }
            
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // A missing or empty text becomes the no-track string. A non-empty text is blanked
                // when the service is stopped and the title already shows something other than
                // no-track, which matches what the Stopped case leaves on screen.
                String currentTitle = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.NOW_PLAYING_TEXT");
                if (currentTitle == null || currentTitle.length() == 0) {
                    currentTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        currentTitle = "";
                    }
                }
                setTrackTitle(currentTitle);

            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                // A track change needs no action here; an error replaces the title with the
                // service's message, and a broadcast without a message leaves the title as it was.
                String extraErrorMessage =
                        intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
                if (extraErrorMessage != null) {
                    setTrackTitle(extraErrorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs the playlist manager's results. A loaded or expanded list replaces the displayed
     * playlist, keeps the stored shuffle and repeat modes, is synced into the service and redrawn;
     * a failed load falls back to expanding from the resource arrays; an expansion error only
     * collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PM_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced: the service's list is swapped for
                // the new one only when the service has none or holds this activity's list, so a
                // list from elsewhere that the service is playing stays in place.
                boolean replacePlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static slot rather than the broadcast;
                // when the slot is null the displayed list, the service and the icons are all left
                // unchanged.
                Playlist p = Audio460392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The modes from the named preferences override whatever the manager's copy
                    // carries, so a reload never changes the shuffle or repeat setting the user
                    // chose.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist puts this list back into the manager's static slot and asks for
                    // it to be written to PLAYLIST_FILENAME.
                    savePlaylist();

                    if (replacePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // After a reload a paused track restarts the blinking clock, the same way
                    // onServiceConnected does, because refreshPlayerUi does not start the blink
                    // itself.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if (PM_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the manager reports that nothing was loaded, the list is rebuilt from the
                // resource arrays by expandPlaylist, and the result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if (PM_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handover as the loaded case, but without savePlaylist here: expandPlaylist
                // already asks the manager to save after expanding.
                boolean replacePlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist p = Audio460392_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is over whether or not a list arrived, so the spinner that
                // expandPlaylist started is collapsed in every case.
                hideRefreshAction();

            } else if (!PM_BROADCAST_PLAYLIST_SAVED.equals(action) && PM_BROADCAST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect, collapsing the spinner that would otherwise stay expanded after a failed
                // refresh; saving and loading errors change nothing on screen.
                String status = intent.
                    getStringExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_BROADCAST_SET.equals(action)) {
                RINGTONE_BROADCAST_ERROR.equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then. startCacheSync creates it with activity set, and
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /*
         * Member variables
         */

        Audio460392 activity;

        /*
         * AsyncTask
         */

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any record update below, so a pass that finds everything in order causes no
            // redraw.
            boolean changed = false;

            final Playlist p = activity.playlist;
            // Nothing to reconcile without a list and a bound cache service.
            if (p != null && activity.audioCacheService != null) {
                // canCache decides whether a file on disk still counts as a valid cache copy;
                // autoDownload decides whether queued items may start downloading during this
                // pass.
                final boolean canCache = NetworkChecker.isAvailable();
                final boolean autoDownload = NetworkChecker.isConnected();

                // With the audio service bound the pass also tracks which row is playing; without
                // it the else branch only checks the files.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays some other list the current item is AudioItem.none(),
                    // so no row of this list matches it and none is treated as current.
                    AudioItem currentAudioItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int listCount = activity.playlist.size();

                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early instead of finishing the whole list.
                    for (int i = 0; i < listCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            final boolean sameTrackAsCurrent = item.
                                    matches(currentAudioItem);

                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                        getCacheItem(path);
                                // A record marked cached is demoted when canCache is false or its
                                // file is gone. A DOWNLOADED record not yet marked cached is
                                // promoted when its file exists and reset to NONE otherwise.
                                // Example: a cached file deleted outside the app gives
                                // setItemDownloaded(path, false) and changed = true.
                                if (cacheItem.cached) {
                                    if (!(canCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items start downloading only when autoDownload allows it
                                // and the item is cacheable and not a live stream. A record left
                                // in PLAYING or STREAMING for a row that is not the service's
                                // current one is set to STOPPED.
                                if (autoDownload &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                           (!playingCurrentPlaylist ||
                                            !sameTrackAsCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            // This runs even for an item that has no cache record yet.
                            if (playingCurrentPlaylist && sameTrackAsCurrent) {
                                CacheItem.CacheStatus newStatus = null;

                                // Currently playing track
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;

                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                if (newStatus != null) {
                                    activity.audioCacheService.setItemStatus(path, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service the same file checks run; records that need no
                    // update skip ahead with continue, so changed is set only when a record was
                    // actually written.
                    int listCount = activity.playlist.size();

                    for (int i = 0; i < listCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                        getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
         
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the task is declared with raw Object types; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after a cancel so a stopped activity's list is not redrawn, and skipped when
            // no record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /*
     * View ID mapping
     */

    protected RecyclerView recyclerView;
    /**
     * Used by refreshList to restore the saved row and by savePlaybackState and the go-to-current
     * menu entry to read and move the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * View references are cached lazily by their setter methods; onStop nulls seekBar and
     * trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * Member variables
     */

    private Playlist playlist;	// the currently displayed playlist in this activity
    /**
     * serviceBinding marks a bindService call whose connection has not arrived; onStart binds only
     * when neither flag is set, and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean activityPaused;
    /**
     * Set when showRefreshAction is asked before the refresh item exists; onCreateOptionsMenu then
     * expands the spinner. Saved across recreation with refreshNeeded.
     */
    private boolean progressWanted;
    private boolean shareVisible = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for lists the
     * manager can expand.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is up. It is saved across recreation, and onCreate then loads the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These four flags decide which sound and share entries the context menu offers and whether a
     * selected one is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * -1 until onCreate reads the app label resource id, which names the app in share texts.
     */
    int appNameResId = -1;
    /**
     * Last text given to setTrackTitle. It is compared with the no-track string to decide whether
     * a new title may overwrite what is shown, and it is saved across recreation.
     */
    private String statusText;
    
    /**
     * -1 means no request is pending. pendingTrackIndex holds the track's list position.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    private int rotationIndex = -1;
    /**
     * Row to start once both the list and the service are ready, taken from the AutoPlayTrack
     * intent extra; -1 means none. autoPlayPending asks for row 0 instead. Whichever of
     * onServiceConnected and refreshList sees both ready first plays the track and clears both
     * fields.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a list the manager must expand. It selects the
     * manager path in onCreate and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks keep each one registered at most once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, replaced by applyToolbarColors. activeColor is for buttons, texts
     * and indicators that are on; inactiveColor is for the shuffle and repeat indicators when they
     * are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * Visibility the next blink tick applies to the clock; each tick flips it.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    
    /**
     * Created with the activity on the main thread, so runnables posted by the lookup completions
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    // Track info dialog data.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog once a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by onPrepareDialog; a section whose text is null or empty is hidden. All of them
     * are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is non-null while a lookup is pending or running
     * and is saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    LoadTask metadataTask;

    /**
     * A URL for which the stream lookup is skipped; isDifferentFromLastBad compares against it and
     * it is kept across recreation.
     */
    volatile String lastBadUrl;

    private CacheController pendingTask;

    /*
     * Service connections
     */

    private AudioService audioService;
    /**
     * Binding callbacks for the audio service. On connect the service is fetched through the
     * binder's reference, the controls are refreshed, and the playlists are reconciled: an empty
     * service gets this list, and a service already holding the same list has its object adopted
     * here. Any pending auto-play then runs, and the mode indicators are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // If the track is paused, start blinking the time display.
            if (audioService != null &&
                isCurrentPlaylistPlaying() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            
            // Load the active playlist in the activity into the service for a later "play" command.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list gets this one, starting at position 0 with
                // auto-resume switched off.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                } else {
                    
                    // Take over the service's playlist if it is the one shown here.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // From here the activity and the service share one Playlist object, so a
                        // current-index change made by either shows in both; the adapter is
                        // pointed at the same object.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit row takes priority over the generic autostart of row 0. Both
                // requests are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    
                } else {
                    
                    // Autostart.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Show the repeat/shuffle mode in the indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect the shared cache file is selected, this
     * activity's own cache file is merged into it, and the first sync pass starts, which needs
     * audioCacheService to be set. On disconnect the bound flag and any pending controller are
     * cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio460392_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private AudioCacheService audioCacheService;

    /*
     * Timer objects
     */

    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the visibility of the current time. stopBlink stops the ticks and
            // leaves the time visible.
            TextView timeView = currentTimeView;
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it plays. A position of -1 is written to the seek bar
     * as is and the clock shows 0:00. It reposts itself only while isPlaying is true, so pausing
     * ends the loop and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar currentSeekBar = seekBar;
                if (currentSeekBar != null) {
                    int cur = audioService.getCurrentPosition();
                    if (cur != -1) {
                        currentSeekBar.setProgress(cur);
                        setCurrentTimeText(TimeFormat.format(cur));
                    } else {
                        currentSeekBar.setProgress(cur);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /*
     * Member methods
     */

    private String nowPlayingText(AudioItem item) {
        // Builds the share text for an item: the title, then the non-empty artist, album and
        // shoutcastInfo values in parentheses, then the URI for URL items. With no title only the
        // URI is used. The result is always passed through the listening_to format.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.shoutcastInfo;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Separators depend on which parts exist. Example: title "A", no artist, album
                // "B", shoutcastInfo "C" gives "A (B, C)"; title "A" with only artist "D" gives "A
                // (D)".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";

                    if (hasArtist) {
                        titleWithDetails += artist;

                        if (hasAlbum) {
                            titleWithDetails += ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            titleWithDetails += album;

                            if (hasYear) {
                                titleWithDetails += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleWithDetails += year;
                            }
                        }
                    }

                    titleWithDetails += ")";
                    title = titleWithDetails;
                }

                // URL items get their address appended after a space, so the shared text carries a
                // link even when it has a title.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                text = title;

            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        
        // An empty text is still passed through the listening_to format rather than returned bare.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A template list
     * with path, source, modes and class name goes into the manager's static slot first, then the
     * EXPAND intent carries the array ids and file name. The answer arrives as PLAYLIST_EXPANDED
     * or an error, and the refresh spinner runs until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460392_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio460392/playlist_887814_707472_460392";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio460392_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460392_track_files);
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460392_track_titles);
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460392_track_descriptions);
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460392_track_types);
        svcIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name; the list itself reaches the manager through its
     * static slot, which is set to the displayed list before the service is started.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.action.SAVE",
                null, this, Audio460392_PlaylistManager.class);
        svcIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio460392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }
    
    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is saved. The fallbacks to
     * the playlist, then the service, then SEQUENTIAL apply only when no preferences object is
     * returned, because valueOf never yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.
                valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.
                valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Asks the manager to load the saved list, passing maxAgeMilliSecs through unchanged; callers
     * pass 0 or 24*60*60*1000 = 86,400,000 ms, one day. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent svcIntent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460392.PlaylistManager.action.LOAD",
                null, this, Audio460392_PlaylistManager.class);
        svcIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(svcIntent);
    }

    /**
     * Drops the finished lookup and its pending item before the info dialog is filled.
     */
    void prepareTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * A freshly filled info dialog starts scrolled to the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Completion path of a lookup. The lookup fields are cleared at once; the dialog work is
     * posted to mainHandler so it runs on the UI thread, where it removes the progress dialog,
     * fills the info fields and calls showDialog, which in turn runs onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        metadataTask = null;
        pendingItem = null;  // tell click handler we're done
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    Audio460392.this.removeDialog(PROGRESS_DIALOG);
                    String trackName;

                    // Stats appear only for a real result. Both null and ListenerStats.empty() give
                    // a plain title with no stats section.
                    if (info != null && info != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty server title goes under the item title after a blank line.
                        if (info.getServerTitle().length() > 0) {
                            trackName = item.title + lineSeparator + lineSeparator + info.getServerTitle();
                        } else {
                            trackName = item.title;
                        }

                        // One line per statistic, each from its own format string; a status of 0
                        // shows as offline and any other value as online.
                        trackInfoShoutcast =
                            getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackName = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the scroll offset restarts at the top.
                    trackInfoTitle = trackName;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }

            });
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different object that isSamePlaylist
     * the new list, its current track is carried over first. When it holds an unrelated list, the
     * method returns early and the service keeps that list. When it has no list at all,
     * newPlaylist is installed as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list already has the same content as the displayed list, no
                // index is carried over and only the playback state is copied.
                if (!svcPlaylist.contentEquals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so savePlaybackState later stores what the service was
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startPosition is reset to 0 on every handover to the service, as at each setPlaylist
            // call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the displayed list and the service's list, updates the indicator,
     * stores the mode and shows the optional toast. Turning shuffle on reorders the lists at once;
     * turning it off only changes the mode field and keeps the current order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String toastText) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
		Playlist svcPlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no displayed list or
				// hasSameOrder is false for it. Otherwise the shuffle above is relied on, so a
				// list shared with the service is not shuffled twice.
				if (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		
		// Save the last-selected mode.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new mode.
				editor.commit();
			}
		}
    	
        // Toast message, if any.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Only the sequential branch resets the drawable; the shuffle branch tints whatever drawable
     * is already set with the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Unlike shuffle, the repeat mode is set on the service itself and on the displayed list, not
     * on the service's playlist object; it is then stored and shown like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}

		updateRepeatIcon(mode);
		
		// Save the last-selected mode.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
    	
	    // Toast message, if any.
	    if (toastText != null && toastText.length() > 0) {
	        showToast(toastText);
	    }
    }

    /**
     * Each mode selects a drawable, repeat-one for ONE_TRACK and plain repeat otherwise, and ends
     * with an active tint for ALL_TRACKS and ONE_TRACK and an inactive tint for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getColorFromAttr(Audio460392.this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starts a cache sync, installs or updates the adapter, restores the saved scroll row and then
     * consumes a pending auto-play request if the service is bound. It is called after each place
     * that replaces the playlist field.
     */
    private void refreshList() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only hand it the new list.
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, Audio460392.this, Audio460392.this,
                    playlist, R.layout.audio_list_row_audio460392));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last position.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // PREF_LIST_INDEX is written by savePlaybackState; with nothing saved the default 0
            // scrolls to the top.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto-play track if the service isn't already playing this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another
                // list. The request is cleared either way, so a later refresh does not retry it.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                
            } else if (autoPlayPending) {
                // Same rule as above for the generic autostart, which plays row 0 and is cleared
                // whether or not playback started.
                boolean playingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Runs the cache sync once the cache service is bound and a playlist exists.
     */
    private void startCacheSync() {
        // A finished task stays in cacheSyncTask, so no second pass starts until onStop cancels
        // the task and clears the field.
        if (audioCacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this list, the seek
     * bar is enabled, its maximum, position and duration are shown once prepared, polling starts
     * while playing and the seek listener is installed; otherwise everything resets to 0:00 with
     * the no-track title and the list is redrawn. The seek bar is looked up again on each call.
     */
    private void refreshPlayerUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null) {
    		return;
    	}

    	if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
    		if (audioService.isPrepared()) {
    			seekBar.setMax(audioService.getDuration());
    			// The title is replaced only when nothing is shown yet or the title shows
    			// no-track, so a title or error already on screen stays.
    			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
		    	int cur = audioService.getCurrentPosition();
		    	String curString;
		    	// A position or duration of -1 is shown as 0:00, and the seek bar is set to 0
		    	// rather than -1.
		    	if (cur != -1) {
		    		seekBar.setProgress(cur);
		    		curString = TimeFormat.format(cur);
		    	} else {
		    		seekBar.setProgress(0);
		    		curString = "0:00";
		    	}
		    	setCurrentTimeText(curString);
		    	
		    	int dur = audioService.getDuration();
		    	String durString;
		    	if (dur != -1) {
			    	durString = TimeFormat.format(dur);
		    	} else {
		    		durString = "0:00";
		    	}
		    	setTotalTimeText(durString);
		        
		    	if (audioService.isPlaying()) {
		    		// postDelayed starts the one-second polling, and progressUpdater keeps it
		    		// going for as long as the service plays.
		    		seekBar.postDelayed(progressUpdater, 1000);
		    	}
    		} else {
                seekBar.setProgress(0);
    		}

            // If moved by the user, seek to that position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
            	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags seek, and only when the service holds this list; the clock
                    // follows the drag in either case.
                    if (fromTouch && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
            	}

                @Override
            	public final void onStartTrackingTouch(SeekBar seekBar) {
            	}

                @Override
            	public final void onStopTrackingTouch(SeekBar seekBar) {
            	}

            });

            // Update the play/pause buttons' visibility
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.notifyDataSetChanged();
	    	}
        }
    }
    
    /**
     * A named store, unlike getPreferences, so its keys do not depend on this activity's class
     * name; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvebex.lagudangdutlawasoffline.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index. It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString(PREF_PLAYER_STATE, playerState.name());

	                    int currentTrack = playlist.getCurrentIndex();
	                    editor.putInt(PREF_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist the displayed one. It does not check that
     * anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && 
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cache entry counts as present only when its file name is non-empty and the file that the
     * cache service maps it to exists; the result is false while the cache service is unbound.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(path)).exists();
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Before Android 6.0 (API 23) the write-settings grant needs no runtime check, so it is
     * treated as given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Permission step of setting a sound. permissionType doubles as the permission request code.
     * pendingTrackIndex holds the track's list position, which onRequestPermissionsResult passes
     * back to setAsSound. Both pending values return to -1 once the request is finished or
     * declined.
     */
    private void requestSetSound(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        
        // Without the storage permission the rationale dialog comes first when the system asks for
        // one, otherwise the request goes out directly; either way onRequestPermissionsResult
        // finishes the job with the remembered row.
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.
                                        requestPermissions(Audio460392.this, new String[] { android.Manifest.
                                                permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }

                    }
                );
            
            } else {
                ActivityCompat.
                    requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    permissionType);
            }
            
        } else {

            // Permission already granted: the request code is mapped to its sound type, the sound
            // is set at once and the pending values are cleared.
            switch (permissionType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Remembers the request and offers the system write-settings screen; onActivityResult
     * re-enters requestSetSound if the grant is present on return. Declining or cancelling the
     * dialog clears both pending values.
     */
    private void requestWriteSettings(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open for this app.
                                settingsIntent.setData(Uri.parse("package:com.belvebex.lagudangdutlawasoffline"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(messageText).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Empty or null messages are ignored; the toast is created once and only its text changes
     * afterwards.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when show is true and the
     * service holds this list, so while another list plays this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean show) {
    	boolean playing = show && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * statusText is updated even when the view cannot be found, so later title comparisons use the
     * last requested text.
     */
    private void setTrackTitle(String titleString) {
    	statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }
    
    /**
     * Sets the list's current index, gives the list to the service and sends the play action with
     * the row. Nothing is sent when the adapter has no item at that row or the service is not
     * bound. If the binding flag is off the service is bound again; otherwise the controls refresh
     * at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ?
                adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent svcIntent = new Intent(audioService.getPlayAction(), null,
            		Audio460392.this, audioService.getClass());
            svcIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(svcIntent);

            trackTitleView = null;	// force refresh from service
            if (!serviceBound) {
            	serviceBinding = true;
				bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlayerUi();
            }
        }
    }
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony; each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (hasTelephony() || soundType != RINGTONE_TYPE_RINGTONE) {
                            final Intent svcIntent = new Intent(Audio460392.this, SetRingtoneService.class);
                            svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_ITEM", track);
                            svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(svcIntent);

                        } else {
                            Toast.makeText(Audio460392.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(Audio460392.this,
                                getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(Audio460392.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio460392.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Audio460392.this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RINGTONE_TYPE values are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up lazily because receivers and the poller can call this before the view
     * is cached or after onStop has dropped other view references.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(text);
        }
    }
    
    /**
     * A swatchColor of -1 takes the title colour of the toolbar theme's swatch; if the theme
     * attribute is 0, the previous activeColor stays. inactiveColor is the theme's muted variant
     * of activeColor, or activeColor itself without a theme. Buttons and texts get the active
     * colour, and both indicators the inactive one until updateShuffleIcon and updateRepeatIcon
     * tint them again.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, theme));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getSwatch(this, theme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * False for null and for a URL equal to lastBadUrl. In both cases the stream lookup is
     * skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlink() {
        BlinkController controller = Audio460392.this.blinkController;
        TextView timeTextView = Audio460392.this.currentTimeView;
        if (controller != null && timeTextView != null) {
            controller.stop();
            timeTextView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Overrides
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returning from the write-settings screen retries the pending request only when the grant is
     * now present and both pending values are set; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons. Play hands the displayed list to the service and starts its
     * current row; pause and stop go to the service by action. Prev and next go to the service
     * only when it holds this list, otherwise they just move the displayed list's current row. The
     * indicators cycle the stored shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                        final Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                                Audio460392.this, audioService.getClass());
                        // Row 0 is sent when there is no list.
                        svcIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        svcIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(svcIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
					}
                    break;

                case R.id.pause:
					if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio460392.this,
                                audioService.getClass()));
					}
                    break;

                case R.id.stop:
					if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio460392.this,
                                audioService.getClass()));
					}
                    break;

                case R.id.prev:
                    // When another list is playing, prev only moves this list's cursor and redraws
                    // the rows, without starting playback.
                    if (Audio460392.this.isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio460392.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(Audio460392.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    break;

                case R.id.next:
                    if (Audio460392.this.isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio460392.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
						playlist.moveToNext(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(Audio460392.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    break;
                    
                case R.id.indicator_shuffle:
                	// The toggle reads the stored mode, so it follows a mode chosen from the
                	// options menu as well.
                	Playlist.ShuffleMode shuffleMode = getShuffleMode();
                	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                		
                	} else {
                		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                	}
                	break;
                	
            	case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					
					switch (mode) {
						case OFF:
							// move from "off" to "current"
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
							// move from "current" to "all"
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

						case ALL_TRACKS:
							// move from "all" to "off"
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

                        default:
                            break;
					}
            	break;
			}
        }
    }

	/**
	 * Wires the controls, restores the saved UI state and obtains the playlist. When the manager
	 * is idle, an expandable list is loaded through it, with the answer arriving in
	 * PlaylistManagerReceiver, and a fixed list is built straight from the resource arrays. When
	 * the manager is busy only the flags are set, and the spinner shows while it expands. Binding
	 * and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460392_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            final View content = stub.inflate();
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label resource id as not read yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean hasPendingLookup = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingLookup = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
        	// The row in AutoPlayTrack is started once the service connects or the list is
        	// refreshed; -1 when the extra is absent.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic autostart is cleared here, so from this entry only an explicit AutoPlayTrack
        // row starts playback.
        autoPlayPending = false;
        if  (!Audio460392_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460392_track_types,
                    R.array.Audio460392_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed when an info dialog is open or a lookup was
                // interrupted; otherwise 24*60*60*1000 = 86,400,000 ms, one day, is passed.
                loadPlaylist(showingTrackInfo || hasPendingLookup ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A fixed list needs no manager: the builder reads the four arrays and the list is
                // shown at once through refreshList.
                Playlist.Builder builder = new Playlist.Builder(Audio460392.this);
                builder.path = "Audio460392/playlist_887814_707472_460392";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio460392_track_files,
                        R.array.Audio460392_track_titles, R.array.Audio460392_track_descriptions,
                        R.array.Audio460392_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }

        } else {
            // After a recreation the saved flags are kept; on a fresh start they are recomputed
            // from the resource arrays.
            if (savedInstanceState == null) {
               refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460392_track_types,
                   R.array.Audio460392_track_files);
            }
            if (Audio460392_PlaylistManager.isExpanding(this)) {
                 showRefreshAction();
            }
        }

        // Setup volume control handling
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies the
        // swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts and binds the cache service, binds the audio service unless a binding is live or
     * pending, registers the three receivers once each and refreshes the controls. onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so the cache service keeps running after onStop unbinds it.
        startService(new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        
        playerType = PodcastPreferences.getPlayerType(Audio460392.this);

        // Notify the service that it's going to be bound.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.START", null,
                    Audio460392.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
	        // Register broadcast receivers.
	        IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
	        filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
	        filter.addAction(BROADCAST_POSITION_CHANGED);
	        filter.addAction(BROADCAST_TRACK_CHANGED);
	        filter.addAction(BROADCAST_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
		        broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PM_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PM_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PM_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PM_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // The audio service may not be connected yet; onServiceConnected refreshes the controls
        // again once it is.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync so the
     * next start runs a new pass, unbinds both services, unregisters the receivers and drops
     * cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460392_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheServiceConnection);

        if (serviceBound || serviceBinding) {
            // Unbind from AudioService
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }

	/**
	 * Stores the scroll row and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		activityPaused = false;
	}

	/**
	 * Keys match the reads in onCreate. The dialog scroll offset is taken from the live view and
	 * written only while the info dialog is showing; otherwise TrackInfoScrollY is left out and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);

        if (pendingItem != null) {
            toSave.putParcelable("GettingTrackInfo", pendingItem);
        }

        toSave.putString("LastBad7Html", lastBadUrl);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
		
		toSave.putBoolean("StartProgressWhenActionReady", progressWanted);
		toSave.putBoolean("NeedRefreshAction", refreshNeeded);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
	}

    /**
     * A bgColor of -1 keeps the control pane's background; the text colour is applied either way
     * through applyToolbarColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlPane = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPane != null) {
                controlPane.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * For expandable lists the manager's last stored status decides the refresh on return:
     * EXPANDED triggers a new expansion and SAVED a load with a one-day max age; any other status
     * does nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		
        if (playlistExpandable) {
            AdManager.resetState();
            final PlaylistStatus status = Audio460392_PlaylistManager.readStatus(this);
		
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     * Cancelling the progress dialog aborts a running lookup and clears pendingItem so a new
     * request can start.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	Audio460392.this.showingTrackInfo = false;
                            }

                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                            	Audio460392.this.showingTrackInfo = false;
                            }

                        }).
                        create();
            }

            case PROGRESS_DIALOG: {
        		ProgressDialog dlg = new ProgressDialog(this);
            	dlg.setMessage(getString(R.string.getting_track_info));
            	dlg.setIndeterminate(true);
            	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	if (Audio460392.this.metadataTask != null) {
                    		Audio460392.this.metadataTask.cancel(true);
                    		Audio460392.this.metadataTask = null;
                            Audio460392.this.pendingItem = null;
                    		Audio460392.this.removeDialog(PROGRESS_DIALOG);
                    	}
                    }

                });
            	return dlg;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
     * each of the artist, album, year, stats and description sections only when its text is
     * non-empty. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleTextString = null;

                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextString = trackInfoTitle;
                        } else {
                            titleTextString = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(titleTextString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, and the restored
                            // offset is applied only when a description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Start the AsyncTask job when the progress dialog comes up.

            case PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream goes to StreamInfoTask only when isDifferentFromLastBad allows it.
                        // Otherwise the dialog shows without listener stats.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;     // tell click handler it needs to ignore clicks
            
                            StreamInfoTask.ItemListener completion = new Audio460392_StreamInfoListener(this, item);
            
                            StreamInfoTask infoTask = new StreamInfoTask(completion);
                            metadataTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }

                    } else {
                        pendingItem = item;     // tell click handler it needs to ignore clicks
            
                        InfoCallback tagsCompletion = new Audio460392_TrackInfoListener(this, item);
        
                        // Asset items are opened from the app's assets as a file descriptor,
                        // prefixed by the playlist folder; other items go to HttpInfoTask with
                        // their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsCompletion);
                            metadataTask = assetTask;
        
                            try {
                                String url = item.uri;

                                // Prepend the folder name, if any.
                                String folderPrefix = playlist.folder;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the URI as it is.
                                if (folderPrefix != null && !"".equals(folderPrefix)) {
                                    url = folderPrefix + "/" + url;
                                }

                                AssetFileDescriptor assetFd;
                                assetFd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
            
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Something went wrong, so make it possible to try again.
                                metadataTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Audio460392_ShowTrackInfoRunnable(this, item));
                                }
                            }

                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(tagsCompletion);
                            metadataTask = httpTask;
                            httpTask.execute(new String[] { item.uri });
                        }
                    }

                } else {
                    // With no pending item the error runnable is posted instead of a lookup.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio460392_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the options, pins share as an always-visible action with its icon or removes it,
     * and keeps the refresh item only when refreshNeeded is set. A spinner asked for before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (progressWanted) {
	        	showRefreshAction();
	        }
        } else {
	        refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * kept in progressWanted for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		progressWanted = false;
    	} else {
    		progressWanted = true;
    	}
    }
    
    /**
     * Always clears progressWanted, so a spinner request that never reached the menu is dropped as
     * well.
     */
    private void hideRefreshAction() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	progressWanted = false;
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
            	Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem selectedMenuItem = shuffleSubMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
            	Playlist.RepeatMode mode = getRepeatMode();
            	int checkedItemId = R.id.repeat_mode_off;
            	switch (mode) {
            		case ONE_TRACK: checkedItemId = R.id.repeat_mode_single; break;
            		case ALL_TRACKS: checkedItemId = R.id.repeat_mode_all; break;
            		default: break;
            	}
                MenuItem selectedMenuItem = submenu.findItem(checkedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries, repeat entries without a list and unknown items set handled to false, so
     * the superclass also gets them; its true result is returned, otherwise handled is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the service holds this list and its current index is valid;
                // otherwise a toast reports that there is no current track.
                if (isCurrentPlaylistPlaying() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(Audio460392.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
            	// The scroll row is saved before the list is rebuilt, so refreshList can restore
            	// it afterwards.
            	savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text plus the URL for URL
                // items; without a prepared service it uses nowPlayingText for the list's current
                // row; with neither it names the app.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                    
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = nowPlayingText(currentItem);
                }
                
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppInfo.getName(this, appNameResId));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio460392.this,
                            audioService.getClass()));
                }
                break;
            }
            default:
                handled = false;
        }

        if (!handled) {    // defer to parent class
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Maps the request code to its sound type and sets the remembered row when the first result is
     * granted. The pending values are cleared for every code, including unknown ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClicked(int position) {
    	if (position < 0) {
    		return;
    	}

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the row position as every entry's item id. Sound entries follow the
     * enabled flags, with ringtone also needing telephony; download entries need a cacheable
     * non-live item; the play controls depend on whether the row is the service's current one: a
     * current row gets play-from-start, pause, stop and reset, any other row gets play.
     */
    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int position) {

        // Populate context menu.
        Playlist p = playlist;
        if (p != null && p.isValidIndex(position)) {
            AudioItem item;

            item = p.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            final boolean cacheable = item != null && item.isCacheable() && !item.type.isLiveStream();
            // A row is current only when the service holds this list and the row is its current
            // index.
            final boolean current = audioService != null && p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentIndex(position);
            if (cacheable) contextMenu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
            if (cacheable) contextMenu.add(MENU_DOWNLOAD_BACKGROUND, position, Menu.NONE, R.string.audio_context_menu_cache);
            if (cacheable && audioCacheService != null) contextMenu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            if (!current) contextMenu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            if (current) contextMenu.add(MENU_PLAY_FROM_START, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
            if (current) contextMenu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            if (current) contextMenu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            if (current) contextMenu.add(MENU_RESET, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            if (cacheable) contextMenu.add(MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Picks the action by group and takes the row from the item id. Every group added by this
     * class returns true even when nothing was done, so the superclass only sees other items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onTrackContextMenu.
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {

                case MENU_RINGTONE:
                    // Setting a sound first needs the write-settings grant; requestWriteSettings
                    // sends the user to it, and onActivityResult resumes the request afterwards.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    return true;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    return true;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    return true;

                case MENU_SHARE:
                    if (shareEnabled) {
                    	Intent send = null;

                        if (playlist != null) {
	                    	AudioItem selectedItem = playlist.getItem(position);
	                    	if (selectedItem != null) {
	                    		String link = nowPlayingText(selectedItem);

	                    		if (link.length() == 0) {
		                    		link = getString(R.string.listening_to, AppInfo.getName(this,
  		                            appNameResId));
	                    		}
	                            send = new Intent(Intent.ACTION_SEND);
	                            send.setType("text/plain");
	                            send.putExtra(Intent.EXTRA_TEXT, link);
	                    	} else {
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    	}
                            
                        } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    	if (send != null) {
                    		startActivity(send);
                    	}
                    }
                    return true;

                case MENU_INFO:
    				if (playlist != null) {
    					AudioItem track = playlist.getItem(position);
    					if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(PROGRESS_DIALOG);   // the dialog starts the lookup task
    					}
    				}
    				return true;
    	
                // Download-and-play: a play intent for this row gets the playlist id, the manager
                // prefix, the title and a pending load intent, is wrapped as a PendingIntent and
                // handed to the cache service to fire after the download. Each PendingIntent gets
                // its own request code, so earlier ones are not replaced.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist p = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (p != null) {
                                playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460392_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460392_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as an intent with the URI, the autoplay flag
                                // and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(track.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent svcIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    svcIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    svcIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(svcIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                	return true;
                	
                case MENU_DOWNLOAD_BACKGROUND:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                                return true;
                            }
                            final Intent svcIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra(EXTRA_FROM_URI, track.uri);
                            svcIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(svcIntent);
                            return true;
                        }
                    }
                	return true;
                	
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                	return true;
                	
                case MENU_PLAY:
                case MENU_PLAY_FROM_START:
                    // Play from the beginning: a paused current row would otherwise resume.
                    if (item.getGroupId() == MENU_PLAY_FROM_START && audioService != null) audioService.seekTo(0);
    				playTrack(position);
    				analyticsEventName();
    		        getActivityTitleForAnalytics();
                	return true;
                	
                // Pause and stop act only on the service's current row of this list; any other row
                // returns true without doing anything.
                case MENU_PAUSE:
                	if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                                Audio460392.this, audioService.getClass());
                        startService(svcIntent);
                        return true;
                	}
                	return true;
                	
                case MENU_STOP:
                	if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent svcIntent = new Intent(audioService.getStopAction(), null,
                                Audio460392.this, audioService.getClass());
                        startService(svcIntent);
                        return true;
					}
                	return true;
                	
                // Reset clears the row's stored progress; for the current row the player also
                // seeks to 0. The list is redrawn so the row shows the new progress.
                case MENU_RESET:
                	if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                	}
                    return true;
                	
                // The cached copy is deleted directly when the cache service is bound and through
                // a DELETE intent otherwise.
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                final Intent svcIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                startService(svcIntent);
                            }
                            return true;
                        }
                    }
                	return true;
                	
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Example: "Audio".toLowerCase() is "audio", so the label is always "audio_event".
     */
    private static String analyticsEventName() {
        // Label for the analytics "event".
        String name = "Audio".toLowerCase();
        
        return name + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460392_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running lookup and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
}
