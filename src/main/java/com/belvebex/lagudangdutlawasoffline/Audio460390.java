/*
 * Shows one playlist of audio tracks and drives playback, downloads and ringtone settings through
 * two bound services. The playlist is built from resource arrays in onCreate, or loaded and
 * expanded from a JSON file by a separate playlist manager service that sends its result back as a
 * local broadcast. onStart starts and binds the cache and player services and registers the
 * receivers, and onStop undoes all of this, so the service fields are valid only between the two.
 * Player changes come back through AudioServiceReceiver and a one-second progress runnable, while
 * CacheSyncTask brings cache statuses in line with the files and the player on a background
 * thread. Shuffle and repeat modes persist in a named preferences file, and the list scroll
 * position persists in the activity's own preferences.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context-menu listener, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio460390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing.
     * refreshPlaybackUi and the state receiver compare it with the no_track string to decide
     * whether the service's now-playing text may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its rows, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are the dialog's data. showTrackInfo writes them, onPrepareDialog
     * reads them, and they are saved in instance state so a recreated activity can redraw the same
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set before the progress dialog is shown,
     * because onPrepareDialog starts the lookup from it, and a non-null value is saved so onCreate
     * knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Keeping it lets the progress dialog's cancel handler and onDestroy
     * cancel it.
     */
    LoadTask pendingTask;
    /**
     * Compared in isDifferentFromLastBad. Being volatile, a value written on one thread is seen by others.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the dialog's description. It is saved from the live view, restored
     * with a posted scrollTo, and set back to 0 for every new result.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * When set, the first track starts playing once the service connects or the list refreshes.
     * Both paths clear it after one use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * refreshItem is the toolbar refresh entry when the menu keeps it. refreshInProgress records
     * that an animation was asked for before the menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation. startCacheSync only starts one while this is null, and
     * onStop cancels it and clears it, so within one start-to-stop period the sync runs at most
     * once.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh menu entry is kept. It is true only for expandable playlists and is
     * restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * The list the activity shows. When it and the service's list are the same playlist,
     * onServiceConnected swaps in the service's instance so both share one current index and
     * state.
     */
    private Playlist playlist;
    private CacheController pendingCacheHandle;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * String resource id of the app name. It is looked up once in onCreate and used for the share
     * text when no track text is available.
     */
    private int defaultSource = -1;
    /**
     * Permission flow state: -1 means nothing is pending. The permission and settings dialogs set
     * these values, and onRequestPermissionsResult or onActivityResult use them once and then set
     * both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * A single Toast is kept and retexted, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Foreground colours for the control bar. applyToolbarColors overwrites both before they are
     * used, and tintColor is the muted colour used for inactive shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before the connection callback sets serviceBound. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * REPEAT_MODE and PLAYLIST_MODE are stored in the named file from getPrefs. LIST_INDEX,
     * PLAYER_STATE and CURRENT_TRACK go to the activity's private getPreferences file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Extra read in onCreate: the index of a track to start once the service and list are ready.
     * Its absence gives -1.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Instance-state keys. onSaveInstanceState writes every one of them, and onCreate reads them
     * back only when a saved bundle exists.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_URL = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA_PROGRESS = 3;
    /**
     * Context-menu group ids. The group tells onContextItemSelected which action to run, and the
     * item id carries the playlist position.
     */
    private static final int SET_TRACK_AS_RINGTONE = 1;
    private static final int SET_TRACK_AS_NOTIFICATION = 2;
    private static final int SET_TRACK_AS_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    private static final int GET_SELECTED_TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_FROM_START = 15;
    private static final int PAUSE_CACHED_TRACK = 16;
    private static final int STOP_CACHED_TRACK = 17;
    private static final int RESET_TRACK_PROGRESS = 18;
    private static final int DELETE_DOWNLOADED_TRACK = 19;
    /**
     * Request codes for the storage permission prompt. The codes in onRequestPermissionsResult map
     * them to sound types 1, 2 and 4.
     */
    private static final int PERMISSIONS_REQUEST_TO_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_TO_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_TO_SET_ALARM = 3;
    // Sound types passed to the SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * getSoundTypeName accepts only these three values and throws for any other type.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it decides whether onPrepareDialog fills the rows and whether the scroll
     * offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * These flags start true and gate both the entries added in onTrackContextMenu and the actions
     * run in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the activity.
     * showTrackInfo and the info lookups post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track to start once the service and the list are ready. -1 means none, and it is cleared
     * after one use in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection. On connect it stores the service, redraws the controls, lines up the
     * activity and service playlists, runs any pending autoplay, and resyncs the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() may return null. That
            // is why the code below checks audioService before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist makes the elapsed time blink again after
            // reconnecting, matching the Paused branch of the state receiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio460390.this.blinker != null) {
                    Audio460390.this.blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // If the service has no list it takes this one. If it holds the same playlist,
                // this activity adopts the service's instance and hands it to the adapter, so rows
                // show the service's current index. A different playlist on the service is left
                // alone.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // Autoplay runs here only when a playlist exists, and the request is then dropped.
                // An explicit track index wins over the plain play-first-track request.
                if (Audio460390.this.autoPlayTrack >= 0) {
                    playTrack(Audio460390.this.autoPlayTrack);
                    Audio460390.this.autoPlayTrack = -1;
                    Audio460390.this.autoPlayPending = false;
                } else if (Audio460390.this.autoPlayPending) {
                    playTrack(0);
                    Audio460390.this.autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection. On connect it selects the shared cache file, folds this screen's older
     * cache file into it, and only then starts the sync, so the sync sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio460390_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the handle on disconnect keeps later code from using a service that is
            // gone.
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };
    /**
     * Each tick of the blinker flips the elapsed-time view between visible and invisible. The
     * state receiver starts it on pause, and stopBlink stops it and makes the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Refreshes the seek bar and elapsed time, then reschedules itself one second later only while
     * the service reports playing. A pause or stop therefore ends the loop, and refreshPlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, so the time text falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Reconciles each playlist item's cache entry with the files on disk and, when the player is
     * bound, with the current playback state. It returns whether any entry changed, and
     * onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460390 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Get the cache preferences
                boolean keepCached = NetworkChecker.isAvailable();
                // Queued downloads are restarted only when this is true.
                boolean queuedDownloads = NetworkChecker.isConnected();

                // Get the playlist size
                int size = this.activity.playlist.size();
                // With the player bound, statuses are also lined up with the track being played.
                // Without it, only the downloaded state is checked against the files.
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = null;
                    // When the service plays another playlist, an empty item is used so it
                    // matches no track. Every PLAYING or STREAMING status in this list then
                    // becomes STOPPED below.
                    if (samePlaylist) {
                        // Get the current track from the service
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        // Use an empty AudioItem so no track matches
                        current = AudioItem.none();
                    }
                    // The cancelled check inside the loop lets onStop's cancel(true) end a long
                    // list early, leaving the rest of the items as they were.
                    for (int i = 0; i < size; ++i) {
                        // Check periodically if the task is cancelled
                        if (this.isCancelled()) {
                            break;
                        }
                        // Get individual track
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.matches(current);
                            // Check cache status
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem item = this.activity.audioCacheService
                                        .getCacheItem(uri);
                                // An item marked cached keeps that mark only if its file name is
                                // non-empty and the file exists under the cache path.
                                if (item.cached) {
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (this.activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0) {
                                            File file = new File(
                                                    this.activity.audioCacheService
                                                            .getCacheFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    // Clear the downloaded flag when the file is missing
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemDownloaded(uri,
                                                false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if the file exists
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (this.activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0) {
                                            File file = new File(
                                                    this.activity.audioCacheService
                                                            .getCacheFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        // Mark completed downloads as downloaded
                                        this.activity.audioCacheService.setItemDownloaded(uri,
                                                true);
                                    } else {
                                        // Clear the DOWNLOADED state
                                        this.activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads restart only for cacheable tracks that are not
                                // live streams, the same test the context menu uses for its
                                // download entries.
                                if (queuedDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    // Restart pending downloads
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    // Clear playing statuses
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING while
                            // playing a stream, PLAYING while playing otherwise, PAUSED when
                            // paused. A stopped service leaves the status unchanged.
                            if (samePlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    // Update the status
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    // Update the status
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < size; ++i) {
                        // Check periodically if the task is cancelled
                        if (this.isCancelled()) {
                            break;
                        }
                        // Get individual track
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // Check cache status
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem item = this.activity.audioCacheService
                                        .getCacheItem(uri);
                                if (item.cached) {
                                    // Check if the file exists
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (this.activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0) {
                                            File file = new File(
                                                    this.activity.audioCacheService
                                                            .getCacheFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    // Clear the downloaded flag when the file is missing
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemDownloaded(uri,
                                                false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if the file exists
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (this.activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0) {
                                            File file = new File(
                                                    this.activity.audioCacheService
                                                            .getCacheFilePath(item.fileName));
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        // Mark completed downloads as downloaded
                                        this.activity.audioCacheService.setItemDownloaded(uri,
                                                true);
                                    } else {
                                        // Clear the DOWNLOADED state
                                        this.activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.audioCacheService;
            }
            // The result is boxed so that onPostExecute can cast it back and skip the redraw when
            // nothing changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // The task is cancelled from onStop()
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Checking isCancelled here keeps a result that finishes after onStop from touching
            // the list.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                // Refresh the UI
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Builds share text of the form title (album, artist, extra), keeping only the non-empty parts
     * and taking the third part from shoutcastInfo, then adds the uri for URL items. For example,
     * title Song, empty album, artist A and extra 1990 give Song (A, 1990). Without a title the
     * uri is used, and a null item leaves the text empty. The text is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.shoutcastInfo;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Append the URL if the track is shareable
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Storage step of setting a sound. It records the request and track first, because the
     * rationale dialog and onRequestPermissionsResult read the fields rather than the parameters.
     * When permission is already granted it calls setAsSound at once and clears the pending
     * values; otherwise the result arrives later under the same request code.
     */
    private void runWithStoragePermission(final int permissionsRequest, int trackPosition) {
        pendingPermissionRequest = permissionsRequest;
        pendingPermissionTrack = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is sent only after the
            // user confirms. Cancel or back clears the pending values, so no sound is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio460390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionsRequest);
            }
        } else {
            // No need to request permission
            switch (permissionsRequest) {
                case PERMISSIONS_REQUEST_TO_SET_RINGTONE:
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_TO_SET_NOTIFICATION:
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_TO_SET_ALARM:
                    setAsSound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Asks the playlist manager to load the JSON playlist file, treating a saved copy older than
     * interval milliseconds as unusable. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long interval) {
        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.action.LOAD", null, this, Audio460390_PlaylistManager.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460390_playlist.json");
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }
    /**
     * Stores the first fully visible row, so that refreshList can scroll back to it.
     * RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0. commit
     * writes synchronously, so the value is on disk before the activity goes on to pause or
     * expand.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edits = preferences.edit();
                if (edits != null) {
                    edits.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        edits.putString(PLAYER_STATE, this.playlist.playbackState
                                .name());
                        edits.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    edits.commit();
                }
            }
        }
    }
    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist this one. Most
     * controls route to the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }
    /**
     * From API 23 (M) on, changing system sounds needs the write-settings grant. Older versions
     * need no grant, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }
    /**
     * Reports telephony unless the manager says the phone type is NONE, so a missing
     * TelephonyManager counts as having telephony. The result hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Get the phone type
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // Disable actions on devices without a telephony connection
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    /**
     * Asks the user to grant write-settings on the system screen for this package.
     * onActivityResult then continues into the storage permission step with the recorded request
     * and track, and declining clears them.
     */
    private void requestWriteSettingsPermission(final int permissionsRequest, int trackPosition) {
        pendingPermissionRequest = permissionsRequest;
        pendingPermissionTrack = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvebex.lagudangdutlawasoffline"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }
    /**
     * Null or empty messages are ignored, so callers can pass optional descriptions directly.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean stopped = !playing || !isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (stopped) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (stopped) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * True for a non-null value that differs from lastBadUrl. While lastBadUrl is null, any
     * non-null value counts as new.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }
    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvebex.lagudangdutlawasoffline.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Rebuilds the playlist from resources and saves it. A builder with the same path, modes and
     * class name as onCreate's resource build is put in the manager's static slot before the
     * EXPAND intent carries the resource array ids, and the manager answers with PLAYLIST_EXPANDED
     * or an ERROR broadcast. The refresh animation runs until one of those arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio460390_PlaylistManager.class);
        Playlist.Builder builder =
                new Playlist.Builder(this);
        // Set playlist options
        builder.path = "Audio460390/playlist_887814_707472_460390";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio460390_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460390_track_files);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460390_track_titles);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460390_track_descriptions);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460390_track_types);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460390_playlist.json");
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Before the options menu exists, refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }
    /**
     * Starts a cache sync, gives the adapter the current playlist, scrolls to the saved row, then
     * runs any pending autoplay. The adapter must be set before autoplay, because playTrack reads
     * the track from the adapter.
     */
    private void refreshList() {
        startCacheSync();
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click, track and menu
            // listener. Later calls only swap its playlist, so the adapter and its listeners are
            // kept.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460390);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll to the last viewed position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // The same activity-private file savePlaybackState writes LIST_INDEX to.
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Check if we need to start up
        if (this.playlist != null && this.audioService != null) {
            // Plays only if the service is stopped, or paused on another playlist. Either way the
            // request is consumed here and will not run again on connect.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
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
        if (audioCacheService != null && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    /**
     * The value in preferences wins, with SEQUENTIAL used when the key is missing. An unknown
     * stored name makes valueOf throw. The playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // First try from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Next try from the playlist
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                // If all else fails, get it from the AudioService
                mode = this.audioService.getShuffleMode();
            } else {
                // Default to SEQUENTIAL
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Applies a shuffle mode to the activity's list and then to the service's list, updates the
     * indicator, saves the mode and shows the optional message. Choosing SHUFFLE reshuffles the
     * activity's list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // Apply the change to the playlist in the AudioService
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no activity list or its order
                // differs from the activity's. Orders that already match are left alone, so the
                // same position names the same track in both lists.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the indicator
        this.updateShuffleIndicator(mode);
        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Show a message if possible
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }
    /**
     * Same lookup as getShuffleMode: the stored value wins and defaults to OFF, and the playlist
     * or service is asked only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // First check our preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String repeat = settings.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }
        // Next check the playlist
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                // Default to OFF
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * The service gets the new mode first, then the activity's list, the indicator and the
     * preferences, so the next repeat decision already uses it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Apply the change directly to the AudioService
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        // Apply the change to the playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Update the indicator
        this.updateRepeatIndicator(mode);
        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // Show a message if possible
        if (description != null && description.length() > 0) {
            this.showToast(description);
        }
    }
    /**
     * SHUFFLE keeps the current icon in the full icon colour. SEQUENTIAL and any other value reset
     * the shuffle icon in the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update the shuffle mode indicator
        ImageButton imageButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the full icon
     * colour, while OFF and any other value use the plain icon in the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update the repeat mode indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // Use the primary color from the theme
                    int color = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Marks the index as current, reads the row's item from the adapter, and only with both an
     * item and a bound service hands the playlist to the service and asks it to play that index.
     * It binds if not yet bound, otherwise it redraws the controls directly. recyclerView must
     * already exist.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Get the current item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                // Set the playlist
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                // Start playing
                String action = this.audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, this.audioService.getClass());
                intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets refreshPlaybackUi replace the title with the
                // new track's now-playing text.
                trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the track is not a live stream, and, for ringtones only, that
     * telephony is present. Each failure shows a long toast. Only when all checks pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        // Check if we can access the file
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Warn the user that no sound was set since
            // external storage is not available
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams can't be set as sounds
                    String toastMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                } else {
                    boolean telephony = hasTelephony();
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone needs it. This matches the menu built in onTrackContextMenu.
                    if (!telephony && type == RINGTONE_TYPE_RINGTONE) {
                        // Devices without a telephony connection don't set ringtones
                        String toastMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                String toastMsg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.error_no_playlist);
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Turns a sound type into the localised name used in the error toasts. Types other than 1, 2
     * and 4 throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RINGTONE_TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
        }
        return getString(stringId);
    }
    /**
     * A textColor of -1 means the colour comes from the title colour of the toolbar_theme swatch.
     * Without that theme attribute, iconColor keeps its previous value. tintColor is the swatch's
     * muted colour derived from iconColor, or iconColor itself without a theme. Buttons and time
     * texts get iconColor, the shuffle and repeat indicators get tintColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // Use the "toolbar_theme" colors instead
            int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, themeResId));
                this.iconColor = textColor;
            }
        } else {
            this.iconColor = textColor;
        }
        this.tintColor = this.iconColor;
        // Tint the color as necessary
        int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getMutedColor(ThemeUtils.getSwatch(this, themeResId), this.iconColor);
        }
        // Update the icon colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }
    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.action.SAVE", null, this, Audio460390_PlaylistManager.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460390_playlist.json");
        Audio460390_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }
    /**
     * Installs a new playlist in the service while keeping the track being played. A service list
     * with other content that is not the same playlist is left untouched. Otherwise the current
     * index is kept, or, if it no longer points at the service's current item, found again in the
     * new list by item and then by uri. For example, a track playing at row 4 that now sits at row
     * 6 makes row 6 current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service list already contentEquals the activity's list, the index
                // search is skipped and only the playback state is copied below.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    // A service list that neither contentEquals nor isSamePlaylist newPlaylist belongs to
                    // other content. Return without touching the service so its playback is left
                    // alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Find the real current item
                        AudioItem servicePlaylistItem = this.audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            index = newPlaylist.indexOf(servicePlaylistItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(
                                        servicePlaylistItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Keep the current track
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Convert to the state reported by the AudioService
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service had no list, which gives it this one. startPosition 0
            // means the next start begins at the top of the track.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    /**
     * Looks up the seek bar again, since onStop drops it. When the service plays this playlist, it
     * sets the range from the duration, the time texts and position, and the title if none is
     * shown yet, then starts the one-second updater while playing. Otherwise it resets everything
     * to the no-track state and redraws the list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no view is
                    // cached, no text is stored, or the text is the no-track placeholder, so a
                    // title set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    // A duration of -1 means it is unknown, and the total time shows 0:00.
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    this.setTotalTime(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Enable the seek bar
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only changes made by the user reach the service. The updater's own
                        // setProgress calls also fire this listener and must not turn into seekTo
                        // calls.
                        if (fromUser) {
                            if (audioService != null) {
                                // Set the audioService position
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                // Set the time view
                                setCurrentTime(TimeFormat.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                this.updatePlayButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The view is looked up once and then cached. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * The blinker can stop while the view is invisible, so the view is made visible again here.
     * Nothing happens before the time view has been found.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Drops the finished lookup and its pending item before the info dialog is filled.
     */
    void prepareTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }
    /**
     * A freshly filled info dialog starts scrolled to the top.
     */
    void updateTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }
    /**
     * Fills the dialog fields from the item and the optional listener stats, then shows the dialog
     * on the handler's thread. Non-empty stats add the server title after a blank line, for
     * example Radio, then an empty line, then Now Playing, plus lines for online or offline
     * status, listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so
     * the dialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clear any pending item
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a new one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_METADATA_PROGRESS);
                    trackInfoShoutcast = "";
                    // ListenerStats.empty() is compared by identity. Passing that shared instance,
                    // as onPrepareDialog does for a URL equal to lastBadUrl, shows only the title
                    // and description.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        // Add the new title if available
                        if (stats.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Add status
                        builder.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        // Add the current and unique listeners
                        builder.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners));
                        // Add the peak listeners
                        builder.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        // Add the max listeners
                        builder.append(lineSeparator).append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        // Add the bitrate
                        builder.append(lineSeparator).append(getString(R.string.metadata_bitrate, stats.bitrate));
                        // Update the info
                        trackInfoShoutcast = builder.toString();
                    } else {
                        // Just set the title
                        trackInfoTitle = item.title;
                    }
                    // Set the remaining info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    /**
     * The same click listener handles OK and Cancel and tells them apart by the button constant.
     * cancelHandler covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        // Show a warning message
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }
    /**
     * Routes control-bar clicks. Previous and next go to the service only when it plays this
     * playlist; otherwise they move the local current index and redraw the rows. Play always hands
     * this playlist to the service and starts at its current index, which is 0 without a playlist.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev: {
                    // Check if we are playing
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Go to the previous song
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show an error
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.play: {
                    // Play replaces whatever list the service holds, unlike previous and next,
                    // which check first.
                    if (audioService != null) {
                        // Set the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // Start playing
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        int index = 0;
                        if (this.playlist != null) {
                            index = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", index);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        // Pause playing
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        // Stop playing
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.next: {
                    // Check if we are playing
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show an error
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentMode = this.getShuffleMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    switch (currentMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    /**
     * Negative positions, such as the -1 a RecyclerView gives for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the row's menu with the action in the group id and the row position in the item id.
     * Current means the service holds this playlist and this row is its current index. For
     * example, a non-current cacheable track on a phone gets info, ringtone, notification, alarm,
     * share, download and play, download, cancel when the cache is bound, play and delete.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = this.playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(GET_SELECTED_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony, but notification and alarm do not, matching the
        // check in setAsSound.
        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(SET_TRACK_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(SET_TRACK_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(SET_TRACK_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
        final boolean cacheable = track != null && track.isCacheable() && !track.type.isLiveStream();
        final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (cacheable) menu.add(DOWNLOAD_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_cache_and_play);
        if (cacheable) menu.add(DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_cache);
        if (cacheable && audioCacheService != null) menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        if (!current) menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
        if (current) menu.add(PLAY_TRACK_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
        if (current) menu.add(PAUSE_CACHED_TRACK, position, 0, R.string.audio_context_menu_pause);
        if (current) menu.add(STOP_CACHED_TRACK, position, 0, R.string.audio_context_menu_stop);
        if (current) menu.add(RESET_TRACK_PROGRESS, position, 0, R.string.audio_context_menu_reset_position);
        if (cacheable) menu.add(DELETE_DOWNLOADED_TRACK, position, 0, R.string.audio_context_menu_delete_download);
    }
    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio460390_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Parent navigation is offered only when the theme checker reports a material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * On return from the write-settings screen, the storage-permission step runs only when the
     * grant is now present and both a request and a track are pending. A missing grant clears the
     * pending values, so nothing is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    runWithStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Dispatches on the group id set in onTrackContextMenu; the item id is the playlist position.
     * An item id of -1 cannot come from that menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Get the menu identifier
        int groupId = item.getGroupId();
        switch (groupId) {
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to choose and start the lookup.
            case GET_SELECTED_TRACK_INFO: {
                AudioItem selectedItem = null;
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(position);
                }
                if (selectedItem != null) {
                    boolean liveStream = selectedItem.type.isLiveStream();
                    this.pendingItem = selectedItem;
                    this.showDialog(DIALOG_METADATA_PROGRESS);
                }
                break;
            }
            case SET_TRACK_AS_RINGTONE: {
                if (this.ringtoneAllowed) {
                    // Setting a sound needs two grants: write-settings first, through the settings
                    // screen, then storage, through the runtime prompt, after which setAsSound
                    // runs.
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERMISSIONS_REQUEST_TO_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case SET_TRACK_AS_NOTIFICATION: {
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERMISSIONS_REQUEST_TO_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case SET_TRACK_AS_ALARM: {
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERMISSIONS_REQUEST_TO_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_ALARM, position);
                    }
                }
                break;
            }
            case SHARE_TRACK: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String subject = this.describeItem(track);
                            // Falls back to a listening-to text with the app name when the
                            // description is empty.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppInfo.getName(this, this.defaultSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a track and then plays it. The PLAY intent for AudioService, with
            // position, playlist id, manager prefix, title and a nested load intent for the JSON
            // playlist, is wrapped in a PendingIntent for the cache service to fire when the
            // download ends. Each PendingIntent gets a new request code, so two downloads never
            // share, and overwrite, one PendingIntent.
            case DOWNLOAD_AND_PLAY_TRACK: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Get a new request code so we can cancel a pending download
                        int requestCode = RequestCodeGenerator.next();
                        // Play the file when we are done
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", position);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String playlistPrefix = Audio460390_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TITLE", title);
                        }
                        // Include the intent in case we need to load the playlist
                        Intent loadIntent = Audio460390_PlaylistManager
                                .createLoadIntent(this, "Audio460390_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodeGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY set
                            // starts it, carrying the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(track.uri, false, true, pendingIntent);
                            } else {
                                // Start loading the service
                                Intent cacheIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                        } else {
                            // Show an error
                            String message = this.getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            // Returns early so the analytics calls are skipped when the
                            // PendingIntent could not be made.
                            return true;
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            }
            case DOWNLOAD_TRACK: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Same routing as download and play, but with AUTOPLAY false and no
                        // PendingIntent, so the file is only stored.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                        } else {
                            // Start loading the service
                            Intent cacheIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service. Without one the click does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case PLAY_TRACK:
            case PLAY_TRACK_FROM_START: {
                // Play from the beginning: a paused current row would otherwise resume.
                if (groupId == PLAY_TRACK_FROM_START && this.audioService != null) this.audioService.seekTo(0);
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_CACHED_TRACK: {
                // Pause and stop act only when the row is the service's current track on this
                // playlist. Auto-resume is turned off and the start position reset before the
                // action is sent.
                if (this.audioService != null && this.playlist != null) {
                    // Check if the current track is playing
                    boolean play = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        play = true;
                    }
                    // if the track is playing, then pause it.
                    if (play) {
                        // Reset to the start position
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        String action = this.audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_CACHED_TRACK: {
                if (this.audioService != null && this.playlist != null) {
                    // Check if the current track is playing
                    boolean stop = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        stop = true;
                    }
                    // if the track is playing, then stop it.
                    if (stop) {
                        // Reset to the start position
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        String action = this.audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback seeks to the start and the stored progress is
            // cleared. For any other track only the stored progress is cleared, which needs a
            // bound cache service. The rows are redrawn only when something was reset.
            case RESET_TRACK_PROGRESS: {
                if (this.audioService != null && this.playlist != null) {
                    // Check if the current track is playing
                    boolean isCurrent = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                        isCurrent = true;
                    }
                    boolean needUpdate = false;
                    if (isCurrent) {
                        // Reset to the start position
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getItemUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(
                                this.playlist.getItemUri(position), 0);
                        needUpdate = true;
                    }
                    // Refresh the UI
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_DOWNLOADED_TRACK: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        // Without a bound cache service, a DELETE intent to that service removes
                        // the download instead.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(track.uri);
                        } else {
                            // Start loading the service
                            Intent cacheIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", track.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    /**
     * Wires the controls and list, restores the dialog and refresh state, reads the autoplay
     * request, then gets a playlist. An expandable playlist is loaded from JSON by the manager;
     * otherwise one is built from resource arrays and shown at once. While the manager is already
     * loading, only the expandable flag is set, and only on a fresh start, and the refresh
     * animation resumes if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio460390_activity_title);
        // Prepare the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout before any control lookups, since
            // the buttons below live inside it.
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id of the music_controls layout's root.
            // onToolbarSwatchReady later finds that view by R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Create the recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultSource == -1) {
            this.defaultSource = AppInfo.getNameResId(this);
        }
        // Check if we have stored instance state
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restoring statusText through setTrackTitle puts the last title back on screen before the
        // service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString(EXTRA_LAST_BAD_URL);
            this.pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean(REFRESH_ACTION);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(EXTRA_EXPANDABLE);
        }
        // Apply the intent
        if (getIntent() != null) {
            // The notification extra is read but not kept.
            this.autoPlayTrack = getIntent().getIntExtra(AUTOPLAY_TRACK, -1);
            getIntent().getBooleanExtra(FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;

        if (!Audio460390_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460390_track_types, R.array.Audio460390_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // Load playlist from JSON
                boolean cacheExpired = true;
                // A dialog or lookup in progress before recreation forces an immediate reload by
                // using a zero age. Otherwise a saved copy up to one day old (86,400,000 ms) is
                // accepted.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    cacheExpired = false;
                }
                long checkInterval = 86400000L;
                if (cacheExpired) {
                    // Force a reload
                    checkInterval = 0L;
                }
                this.loadPlaylist(checkInterval);
            } else {
                // Create a playlist from android resources
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                // This path and the className below must match those in expandPlaylist so both
                // build paths describe the same playlist.
                builder.path = "Audio460390/playlist_887814_707472_460390";
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Audio460390_track_files,
                        R.array.Audio460390_track_titles,
                        R.array.Audio460390_track_descriptions,
                        R.array.Audio460390_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Check whether the playlist can be expanded
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460390_track_types, R.array.Audio460390_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio460390_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Make sure media follows music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Colours come from the toolbar theme now, and onToolbarSwatchReady may later apply a
        // swatch colour over them.
        applyToolbarColors(-1);
    }
    /**
     * The track-info dialog clears showingTrackInfo on OK or cancel, so it is not restored after
     * recreation. Cancelling the progress dialog stops the lookup, drops the pending item and
     * removes the dialog so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflate the view
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_METADATA_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel is handled only while a task is pending. A cancel after the
                        // lookup finished finds pendingTask already null.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    @Override
    protected void onDestroy() {
        // Cancelling the lookup here keeps its callback from showing a dialog on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Keeps the share entry as an always-visible action or removes it. Keeps the refresh entry
     * only when needRefreshAction is set, and replays an animation requested before the menu
     * existed. A null refreshItem afterwards makes the refresh animation calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set custom display options
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Show the share icon in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                // Start showing the refresh indicator
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Create the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Items handled here return true. Shuffle items, repeat items without a playlist, and unknown
     * ids report unhandled, so the base class also gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Save the list view's position
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String description = "";
                // With a prepared service, the share text is its now-playing text, left empty for
                // the placeholder, plus the uri for URL items. Otherwise it is the current track's
                // description. If both are empty, the app name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    description = this.audioService.getNowPlayingText();
                    if (description == null || description.length() == 0 ||
                            description.equals(getString(R.string.no_track))) {
                        description = "";
                    } else {
                        description = getString(R.string.listening_to, description);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, this.defaultSource));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                // Scrolling needs the service on this playlist and a valid current index.
                // Otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                    break;
                }
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Save the list view's position
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    /**
     * Fills the info dialog each time it is shown, and for the progress dialog starts the lookup.
     * Each info row shows its heading, divider and text only when its value is non-empty, and
     * hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = null;
                    View headingView = null;
                    View lineView = null;
                    // Get the title
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        // A missing or empty title is replaced by the no-title string, so the
                        // title row is always visible.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Get the artist
                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Get the album
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Get the year
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Get the status
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Get the description
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        final ScrollView scrollView;
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_METADATA_PROGRESS: {
                AudioItem item = this.pendingItem;
                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    // Live streams are queried with StreamInfoTask unless their URL equals
                    // lastBadUrl. Assets are read through a file descriptor with AssetInfoTask,
                    // and other items with HttpInfoTask. Each task is kept in pendingTask so it
                    // can be cancelled.
                    if (liveStream) {
                        // A live stream whose URL equals lastBadUrl shows the dialog at once with
                        // empty stats instead of querying again.
                        boolean newInfo = isDifferentFromLastBad(item.uri);
                        if (newInfo) {
                            this.pendingItem = item;
                            PlaylistItemCallback callback
                                    = new PlaylistItemCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoLoadedListener callback
                                = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.pendingTask = task;
                            try {
                                String trackUrl = item.uri;
                                String folder = this.playlist.folder;
                                // The asset path joins the playlist folder and the uri: folder
                                // music and uri a.mp3 give music/a.mp3, and a null or empty folder
                                // leaves a.mp3.
                                String assetPath = folder == null || "".equals(folder) ? trackUrl
                                        : folder + "/" + trackUrl;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clear any pending item
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so a posted failure
                    // runnable handles the progress dialog instead.
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * always shows the modes the indicators show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int id = R.id.repeat_mode_off;
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * A granted storage permission runs setAsSound for the recorded track with the matching sound
     * type, and a denial does nothing. Unknown codes go to the base class, and the pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSIONS_REQUEST_TO_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_TO_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_TO_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }
    /**
     * After a restart, an expandable playlist is refreshed according to the manager's recorded
     * status: EXPANDED expands again from resources, SAVED reloads the JSON with a one-day age
     * limit, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetState();
            // Refresh the list content
            PlaylistStatus status = Audio460390_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = 86400000L;
                this.loadPlaylist(interval);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onUserLeaveHint() {}
    /**
     * The scroll offset is read from the live view only while the dialog is showing. Otherwise the
     * key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            // The pending item is saved as a Parcelable, so its presence alone tells onCreate that
            // a lookup was running.
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD_URL, this.lastBadUrl);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(REFRESH_ACTION, this.refreshInProgress);
        outState.putBoolean(NEED_REFRESH, this.needRefreshAction);
        outState.putBoolean(EXTRA_EXPANDABLE, this.playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, this.statusText);
    }
    /**
     * Starts the cache service before binding, so it keeps running after onStop unbinds. Binds the
     * player unless bound or binding, registers each receiver once, and redraws the controls with
     * whatever state is known now.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startService(new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to receive results from other activities and services
        if (this.audioServiceReceiver == null) {
            // The same broadcast actions are tested by string in AudioServiceReceiver. A new
            // action must be added both here and there.
            IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver,
                        filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, and unregisters the receivers, setting each field to null so onStart
     * registers again. It also drops the cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist where the service can see it
        if (this.playlistExpandable && !Audio460390_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds unconditionally because onStart always binds the cache service.
        unbindService(cacheConnection);
        // Unbind from the service
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unregister from receiving notifications from the service
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control bar background unchanged, but the foreground colours
        // are still applied.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Update foreground colors
        applyToolbarColors(textColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Applies service broadcasts only while the service plays this playlist, ignoring all of them
     * otherwise. State changes update the buttons, blink and title, then redraw the rows. Position
     * changes move the seek bar, now-playing text changes the title, and errors show their message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts not from the AudioService with the current playlist
            }
            else if ("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.STATE");
                intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                // Update the state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // After a stop the title is cleared, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text
                String text = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While the service is stopped, other
                // text is replaced by an empty title unless the placeholder is showing, so a late
                // text does not bring a finished track's name back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track changes
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.ERROR".equals(action)) {
                // Update the track title
                String errorMessage = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one, keeps
     * the stored repeat and shuffle modes, is synced into the service, and is redrawn. A missing
     * JSON list triggers an expansion from resources. Expansion ends, successful or failed, stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed against the old playlist before it is replaced. It is true when
                // the service has no list or holds the same playlist, and false when the service
                // is not bound.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460390_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back, so the manager's file matches the modes
                    // and order now in use.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the playback state
                    refreshPlaybackUi();
                    // Start blinking if paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is rebuilt from resources, and that
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460390_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save follows here, because the expand request asked the manager to save
                    // after expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // The status extra must hold a PlaylistStatus constant name, since valueOf
                    // throws on anything else. Only an expansion error stops the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate, once the base class reports
        // its delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
