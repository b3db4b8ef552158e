/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, while a
 * bound AudioCacheService tracks downloads. onStart binds both services and registers local
 * broadcast receivers, and onStop saves an expandable playlist, cancels the cache sync task,
 * unbinds and unregisters. The connection callbacks take over or hand over the playlist and start
 * any pending autoplay. Broadcasts carry state back: AudioServiceReceiver drives the seek bar,
 * title and play/pause buttons, PlaylistManagerReceiver installs playlists the manager service
 * loaded or expanded, and CacheSyncTask reconciles cache statuses in the background.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, which is why updateTrackList passes the activity to PlaylistAdapter three
 * times. Most state lives in fields shared between lifecycle methods, service callbacks and
 * broadcast receivers, all of which run on the UI thread except CacheSyncTask.doInBackground.
 */
public class Audio460394 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the activity runs
     * with the theme named material.
     */
    private static AndromoActivity.ThemeChecker navHelper = new AndromoActivity.ThemeChecker();

    /**
     * AsyncTask that syncs the cache status of the playlist items
     */

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. The background pass reads the activity's playlist
         * and both services through it, and onPostExecute redraws the activity's RecyclerView.
         */
        Audio460394 activity;

        /**
         * Returns Boolean true when at least one cache status changed. With a bound audio service
         * the pass also marks the playing row as PLAYING, STREAMING or PAUSED and moves stale
         * PLAYING or STREAMING rows to STOPPED; without one only the downloaded flag is
         * reconciled. Both loops check isCancelled before each item, so onStop's cancel(true) ends
         * the pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once per pass: isAvailable decides whether a cached
                // file may count as present, isConnected decides whether queued downloads may
                // start.
                boolean isNetworkConnected = NetworkChecker.isAvailable();
                boolean isWifiConnected = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    // When this playlist is not the one the service plays, the placeholder from
                    // AudioItem.none() stands in for the current item, and the PLAYING or
                    // STREAMING rows become candidates for STOPPED.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    // The size is taken once per pass; getItem may still yield null, which the
                    // null check below skips.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && ( ! isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean matchesCurrentItem = audioItem.matches(currentItem);
                            // Only urls the cache service already knows are reconciled here; the
                            // playback status step further down runs for every non-null item
                            // either way.
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A persistent entry stays persistent only while the cache storage is
                                // available and its cached file still exists. Otherwise it is
                                // demoted, so every pass rechecks it.
                                if (cacheItem.cached) {
                                    if ( ! (isNetworkConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Example: an entry with status DOWNLOADED and cached false,
                                    // the network available and its file on disk, is promoted with
                                    // setItemDownloaded(url, true); if the file is gone the status
                                    // drops to NONE. Both outcomes count as a change.
                                    if (isNetworkConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are started only when connected, and never for live
                                // streams or items that are not downloadable.
                                if (isWifiConnected && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Queued items that are live streams or not cacheable stay
                                    // QUEUED and are looked at again on the next pass.
                                    if (audioItem.isCacheable() && ( ! audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                        && (( ! playlistIsPlaying) || ( ! matchesCurrentItem))) {
                                    /**
                                     * Not the current track any more, so mark it as stopped
                                     */
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    // Example: row 4 was PLAYING, then the user started row 6; on
                                    // the next pass row 4 no longer matches the current item and
                                    // becomes STOPPED.
                                    cacheChanged = true;
                                }
                            }
                            // This step applies whether or not the url was known to the cache
                            // service above.
                            if (playlistIsPlaying && matchesCurrentItem) {
                                /**
                                 * Set to PAUSED, PLAYING or STREAMING
                                 */
                                CacheItem.CacheStatus status;
                                // Playing wins over paused, and streaming is told apart from local
                                // playback by the service's isStreaming flag.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    // Neither playing nor paused, for example while preparing or
                                    // stopped: the status is left unchanged and this row does not
                                    // set cacheChanged.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, status);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service bound: the same downloaded-flag rules as the first loop
                    // apply, and playback statuses are left untouched.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && ( ! isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (isNetworkConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A persistent entry whose file is still present needs no
                                        // change and is not counted.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // Entries that are neither persistent nor DOWNLOADED need
                                        // no reconciliation.
                                        continue;
                                    }
                                    if (isNetworkConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread. A cancelled task's result is ignored, and any change redraws
         * every row with notifyDataSetChanged, since the pass does not record which rows changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if ( ! isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Playlists
     */

    private Playlist playlist;

    /**
     * -1 means no pending request.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that waits for a permission or write-settings answer; it is set
     * and cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Primary tint colors the play, pause, skip buttons and the texts; secondary tint colors the
     * shuffle and repeat indicators in their inactive state. applyToolbarTheme replaces both.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Services
     */

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called, so onStart and playTrack do not bind twice. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Receives the AudioService once bound and reconciles the two playlists: the service's copy is
     * adopted when it is the same playlist, the local one is handed over when the service has
     * none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result may be null, which every
            // later step checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the hand-over below, so it compares the service's playlist with the
            // local one as it stands.
            refreshPlaybackUi();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startStatusBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist receives the local one; a service that
                // holds a different non-empty playlist keeps it, and the local playlist is left as
                // it is.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    /**
                     * Take over the playlist of the audio service if it is the same one
                     */
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Sharing the service's instance lets the adapter show the position and
                        // playback state the service keeps in it.
                        playlist = audioServicePlaylist;
                        // Every hand-over of a playlist to the service in this class resets
                        // startPosition to 0.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    /**
                     * The audio service has no playlist yet, so pass the current one.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra and wins over
                // pendingPlayFirst. Both are cleared once used, so a later rebind does not replay.
                // This only runs when a playlist already exists; otherwise updateTrackList
                // consumes them later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // The icons follow the saved preferences, not the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once bound, the service is pointed at the shared cache file, this screen's own cache
        // file name is passed to mergeAndDeleteCache, and a sync pass starts, since statuses can
        // only be read after binding.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio460394_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };
    private CacheController cacheController;

    /**
     * Refresh state
     */

    private boolean pendingPlayFirst;
    /**
     * Remembers that the refresh animation should run once the menu item exists; it is saved
     * across recreation and consumed by onCreateOptionsMenu.
     */
    private boolean refreshSpinning;
    /**
     * When false the refresh item is removed from the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is open; saved so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * These texts are filled by fillTrackInfo and shown by onPrepareDialog; a null or empty value
     * hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved on recreation and applied after the description text
     * is set.
     */
    int trackInfoScrollY;
    /**
     * True when the track resources can be expanded by the playlist manager; the playlist then
     * comes from and goes back to a JSON file instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The running info fetch behind the progress dialog (id 3); cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    LoadTask pendingTask;
    /**
     * The item whose info is being fetched; it is saved in the instance state, so after recreation
     * onCreate treats the fetch as still showing track info.
     */
    AudioItem pendingTrackItem;
    /**
     * A live stream whose uri equals this value is shown with empty listener stats instead of
     * being queried; it is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Null until onCreateOptionsMenu runs with needRefresh set; startRefreshAnimation and
     * stopRefreshAnimation only touch it when present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Dialogs and system services
     */

    private View trackInfoView;
    /**
     * Receivers are created and registered in onStart only while null and unregistered and nulled
     * in onStop, so each is registered at most once per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     *  GUI components
     */

    private int toolbarColor;

    /**
     * Views are looked up lazily and cached; onStop and playTrack null some of them so they are
     * looked up again.
     */
    private SeekBar seekBar;
    private TextView statusView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * At most one task object is held; startCacheSync refuses to start another while this is
     * non-null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context menu entries appear and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * Resolved in onCreate when still -1; used for the fallback share text built from the app
     * name.
     */
    int appNameResId = -1;

    /**
     * Flipped on every blinker tick: when true the tick shows the status view, when false it hides
     * it, so the current time flashes while paused.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the UI thread, so the runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to play once both the playlist and the service exist; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * BlinkController
     */

    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick toggles the current-time view; stopStatusBlink makes it visible again so the
        // text is not left hidden.
        @Override
        public final void run() {
            if (statusView != null) {
                if (blinkState) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.INVISIBLE);
                }
                blinkState = ! blinkState;
            }
        }
    });

    /**
     * GUI updater
     */

    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays; once playback stops the runnable no
        // longer reschedules itself, and refreshPlaybackUi posts it again when playback is seen.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int lastPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 in the text.
                    if (lastPosition != -1) {
                        seekBar.setProgress(lastPosition);
                        setCurrentTimeText(TimeFormat.format(lastPosition));
                    } else {
                        seekBar.setProgress(lastPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread after one second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Broadcast Receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the manager's current playlist
     * with the saved modes, NOT_LOADED starts an expansion, SAVED needs nothing, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the local playlist is replaced: true when the service has no
                // playlist or the same one as the old local playlist, so the service is moved to
                // the new instance below.
                boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from the preferences and overwrite whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist loadedPlaylist = Audio460394_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's position and state into the new playlist and hands it
                    // over, unless the service holds a different playlist.
                    syncWithServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    // Writing the file again stores the modes just applied.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the controls for the new playlist and restarts blinking when the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startStatusBlink();
                    }
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so one is expanded from the track
                // resources; the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist expandedPlaylist = Audio460394_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same steps as for a loaded playlist, except that the playlist is not saved
                    // here; the expansion request itself asks the manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager has no expanded playlist to give.
                stopRefreshAnimation();
            } else if ( ! "com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no reaction, so only ERROR gets here. The status extra must name a
                // PlaylistStatus constant, since valueOf throws otherwise; only an expansion error
                // changes the UI.
                String statusExtra = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Every broadcast is ignored while the service plays another playlist, so this screen's
     * controls follow only its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceState = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.STATE");
                intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(audioServiceState)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            // A track is being prepared: show its title, show pause, and reset the
                            // position display to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // On stop the title is cleared unless it already reads no_track, which
                        // stays visible.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if ((statusText != null) && ( ! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi sets the bar's maximum and position and restarts the
                        // one-second polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused: play is shown again and the current time starts flashing.
                        startStatusBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so each one reflects the new state.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text that arrives while the service
                // is stopped becomes an empty title, unless no_track is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && ( ! statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ( ! "com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded, so only ERROR gets here; without a message the title
                // stays as it is.
                String errorMessage = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * UI update
     */

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view cannot be found, so later checks and the saved
        // instance state see the latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The current-time view is also the view the blinker toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.time_current);
        }
        if (statusView != null) {
            statusView.setText(timeText);
        }
    }

    /**
     * Puts the bar and the current-time text back to zero without touching the maximum.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible once both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state is only shown while the service plays this screen's playlist; otherwise
        // the play button is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a cache sync, creates or reuses the adapter, restores the scroll position saved by
     * savePlaybackState, and then consumes a pending autoplay request.
     */
    private void updateTrackList() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist, keeping the
            // adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460394));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePlaybackState, 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Nothing is played until both the playlist and the service exist; the request stays
            // pending until then.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so nothing is played; the
                // autoplay index is still cleared so it is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && ( ! isPlayingCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return before pendingPlayFirst is touched.
                if ( ! pendingPlayFirst) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as for autoplay: only a stopped service, or one paused on another
                // playlist, starts track 0.
                if (audioService.isStopped() || (audioService.isPaused() && ( ! isPlayingCurrentPlaylist))) {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }

    private void startCacheSync() {
        // A new task starts only when the cache service and a playlist both exist and no task is
        // held; cacheSyncTask goes back to null only in onStop, so at most one pass runs per
        // start.
        if (audioCacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with
     * the primary tint, ALL_TRACKS the plain icon with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        final ImageView repeat_mode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_mode != null) {
            int newColor;
            switch (repeat) {
                case OFF :
                    repeat_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryTint;
                    break;
                case ONE_TRACK :
                    repeat_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryTint;
                    break;
                case ALL_TRACKS :
                    repeat_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int toolbarColor = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                    repeat_mode.setColorFilter(toolbarColor);
                    newColor = primaryTint;
                    break;
                default :
                    repeat_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Any other mode is shown like OFF and returns early, since its tint is
                    // already set.
                    repeat_mode.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat_mode.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the app-wide REPEAT_MODE
     * preference that getSavedRepeatMode reads back; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the next getSavedRepeatMode call already sees
                // the new mode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches it to the primary tint; SEQUENTIAL
     * resets the drawable and uses the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        final ImageButton shuffle_mode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_mode != null) {
            int newColor;
            switch (shuffle) {
                case SEQUENTIAL :
                    shuffle_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryTint;
                    break;
                case SHUFFLE :
                    newColor = primaryTint;
                    break;
                default :
                    shuffle_mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_mode.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle_mode.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist, then the service's playlist, then the icon and the app-wide
     * PLAYLIST_MODE preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local playlist at once; switching to
                // SEQUENTIAL only changes the mode field here.
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when hasSameOrder reports a different order
        // from the local one, so a shared instance is not reshuffled twice. Without a local
        // playlist it is always reshuffled.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = playlist != null ? ( ! audioServicePlaylist.hasSameOrder(playlist)) : true;
                if (different) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The icon reflects the requested mode even when neither playlist exists.
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /*
     * Preferences
     */

    private SharedPreferences getAppPreferences() {
        /** this is app-wide */
        return getSharedPreferences("com.belvebex.lagudangdutlawasoffline." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. valueOf never returns null, so the playlist
     * and service fallbacks only apply when no preferences object is returned; a stored name that
     * is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref;
        pref = getAppPreferences();
        if (pref != null) {
            String defaultVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            result = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", defaultVal));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme as getSavedShuffleMode: the REPEAT_MODE key, OFF as default, and the playlist or
     * service mode only as fallbacks.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref;
        pref = getAppPreferences();
        if (pref != null) {
            String defaultVal = Playlist.RepeatMode.OFF.name();
            result = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", defaultVal));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, the playlist's
     * playback state name and its current index; nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Utility methods
     */

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists, and the service's playlist
        // is the same playlist.
        return ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) );
    }

    /**
     * Always yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * A null url counts as not different, so onPrepareDialog shows such a live stream with empty
     * stats instead of querying it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return ((url != null) && ( ! url.equals(lastBadUrl)));
    }

    /**
     * A missing cache service and a null or empty name count as absent; otherwise the service maps
     * the name to a path that is checked on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Merges the current position and player state of the audio service playlist into the given playlist
     * and hands it to the audio service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Only acts when both the service and the new playlist exist; the service then always
        // receives the new playlist, unless the early return below fires.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist already has the same content as the local one, no
                // position lookup is needed and only the playback state is copied.
                if ( ! servicePlaylist.contentEquals(playlist)) {
                    // The service holds a different playlist: it keeps it, and the new playlist is
                    // neither updated nor handed over.
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item there is the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri. Example: index 3 points to
                    // another track, the current item is found at 5, so 5 is used.
                    if ((pos == -1) || ( ! AudioItem.isSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new playlist takes over the service's playback state even when the contents
                // already matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Seeds the manager with a playlist built from the path, source, saved modes and class name,
     * then asks the manager service to fill it from the four track resource arrays and save the
     * result; the reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final String playlistFileName = "Audio460394_playlist.json";
        Intent i = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460394_PlaylistManager.class);
        Playlist.Builder b = new Playlist.Builder(this);
        b.path = "Audio460394/playlist_887814_707472_460394";
        b.source = Playlist.Source.AUTOMATIC;
        b.shuffleMode = getSavedShuffleMode();
        b.repeatMode = getSavedRepeatMode();
        b.className = getClass().getName();
        Audio460394_PlaylistManager.setCurrentPlaylist(b.build());
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460394_track_files);
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460394_track_titles);
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460394_track_descriptions);
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460394_track_types);
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", playlistFileName);
        i.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Request codes 1, 2 and 3 pick ringtone, notification and alarm. trackIndex is the playlist
     * index of the chosen track, which is passed on to applyRingtoneAction. The pending fields
     * hold both values across the permission round trip and return to -1 once the request is done
     * or refused.
     */
    private void requestRingtonePermission (final int requestCode, final int trackIndex) {
        // The values are parked before any prompt so the answer handlers can find them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Already granted: the action runs at once below and the parked values are cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains the need first,
            // and the permission is only requested after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked request code rather than the parameter;
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(Audio460394.this, new String[]{permission}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the explanation drops the parked request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okClickListener, cancelClickListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code; the
                // parked values stay set until then.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return;
        }
        // Example: request code 2 with track 7 calls applyRingtoneAction(7, TYPE_NOTIFICATION).
        // Any other code does nothing but still clears the parked values.
        switch (requestCode) {
            case 1:
                applyRingtoneAction(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                applyRingtoneAction(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                applyRingtoneAction(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // trackIndex is the playlist index of the chosen track, not a RingtoneManager type;
        // onContextItemSelected passes trackPosition here. Both values are parked in the pending
        // fields until the settings screen returns to onActivityResult with request code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package the right to
                        // change system settings; the return arrives in onActivityResult with code
                        // 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.belvebex.lagudangdutlawasoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining before leaving for the settings screen drops the parked
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okClickListener, cancelClickListener);
    }

    /**
     * Below API level M the right to write settings comes with installation, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share okClickListener, which tells them apart by its which argument; back or a
     * touch outside the dialog goes to cancelClickListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okClickListener);
        builder.setNegativeButton(android.R.string.cancel, okClickListener);
        builder.setOnCancelListener(cancelClickListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Here trackIndex is the playlist index of the chosen track. The checks run in this order:
     * external storage mounted, a playlist exists, the index is valid, the track is not a live
     * stream. A phone radio is needed only for the ringtone type, so notification and alarm sounds
     * still work on devices without telephony.
     */
    private void applyRingtoneAction(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService does the work with the item and the playlist folder;
                        // it answers with a RINGTONE_SET or ERROR broadcast that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Reached only for the ringtone type on a device without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsLayout);
    }

    /**
     * GUI Interface Implementations
     */

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry's group id selects the action in
     * onContextItemSelected and its item id carries the track index. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is only offered when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry needs a phone radio; notification and alarm entries do not.
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // cacheable excludes live streams; current means the service plays this playlist and
            // this row is its current index. Current rows get play-from-start, pause, stop and
            // reset-position, other rows plain play.
            final boolean cacheable = audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream();
            final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (cacheable) menu.add(11, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
            if (cacheable) menu.add(12, trackIndex, 0, R.string.audio_context_menu_cache);
            // Cancel download is only offered while the cache service is bound.
            if (cacheable && audioCacheService != null) menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            if (!current) menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            if (current) menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_from_start);
            if (current) menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            if (current) menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            if (current) menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
            if (cacheable) menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Moves the local current index first, then, when an adapter item and the service exist, hands
     * the playlist over and sends the play intent with the index. Without them the index has still
     * moved but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action is sent to the service's own class.
            Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intentPlay.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", trackIndex);
            startService(intentPlay);
            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;
            // An unbound service is bound with the same intent; onServiceConnected then refreshes
            // the controls.
            if ( ! serviceBound) {
                serviceBindRequested = true;
                bindService(intentPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460394_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activities come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Depends on the theme check, so the parent can only be reached under the theme named
        // material.
        return navHelper.hasTheme(this, "material");
    }

    /**
     * -1 for either color means none was supplied. The chip color becomes the background of the
     * control bar, and the icon color goes to applyToolbarTheme, which derives its own when -1.
     */
    @Override
    protected void onToolbarSwatchReady (final int chip_color, final int icon_color) {
        if (chip_color != -1) {
            toolbarColor = chip_color;
            LinearLayout controls_wrapper = (LinearLayout) findViewById(R.id.music_controls);
            if (controls_wrapper != null) {
                controls_wrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(icon_color);
    }

    /**
     * Takes the primary tint from the argument or, for -1, from the toolbar theme's swatch title
     * color; when the theme attribute is unset the previous primaryTint stays. The secondary tint
     * is a muted variant when a theme exists, else equal to the primary.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, themeId));
                primaryTint = iconColor;
            }
        } else {
            primaryTint = iconColor;
        }
        /**
         * Secondary color, another shade of icon color
         */
        secondaryTint = primaryTint;
        final int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getMutedColor(ThemeUtils.getSwatch(this, themeId), primaryTint);
        }
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // This local shadows the field, so the cached trackTitleView field is left as it is.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryTint);
        }
        TextView trackStatusView = (TextView) findViewById(R.id.time_current);
        if (trackStatusView != null) {
            trackStatusView.setTextColor(primaryTint);
        }
        ImageView skipBackButtonView = (ImageView) findViewById(R.id.prev);
        if (skipBackButtonView != null) {
            skipBackButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipForwardButtonView = (ImageView) findViewById(R.id.next);
        if (skipForwardButtonView != null) {
            skipForwardButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base class during onCreate, so the layout exists before the views below
        // are looked up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the base onCreate inflates the layout, the control stub is inflated before
     * the buttons are looked up, and the RecyclerView must exist before any path calls
     * updateTrackList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460394_activity_title);
        /** Playback controls */
        ViewStub control_stub = (ViewStub)findViewById(R.id.music_controls);
        // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
        // the stub.
        if (control_stub != null) {
            control_stub.setLayoutResource(R.layout.music_controls);
            control_stub.setInflatedId(View.NO_ID);
            if (control_stub.inflate() == null) {
                control_stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }
        final ImageButton next_button = (ImageButton) findViewById(R.id.next);
        if (next_button != null) {
            next_button.setOnClickListener(this);
        }
        final ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }
        final ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }
        /**
         * RecyclerView setup
         */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not force a new
        // layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        /**
         * Retrieve saved state
         */
        boolean showTrackInfoAtStart = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the key names must match exactly.
            showTrackInfoAtStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoAtStart;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation counts as showing track info, so the playlist below is
            // reloaded with a max age of 0.
            if (pendingTrackItem != null) {
                showTrackInfoAtStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before the service is bound.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        /**
         * Get extras
         */
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;
        /**
         * Initialize playlist
         */
        if ( ! Audio460394_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460394_track_types, R.array.Audio460394_track_files);
            if (playlistExpandable) {
                /**
                 * Load the saved playlist; it is reloaded at once when track info is showing.
                 */
                needRefresh = true;
                // Example: a normal start allows a saved playlist up to 86400000 ms (24 hours)
                // old; with track info showing the max age is 0.
                final long maxAge = ( ! showingTrackInfo && ! showTrackInfoAtStart) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio460394/playlist_887814_707472_460394";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio460394_track_files, R.array.Audio460394_track_titles, R.array.Audio460394_track_descriptions, R.array.Audio460394_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                /**
                 * Prepare adapter for recycler view
                 */
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the saved values are
                // kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460394_track_types, R.array.Audio460394_track_files);
            }
            if (Audio460394_PlaylistManager.isExpanding(this)) {
                // Resumes the animation for an expansion that is still running.
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsLayout);
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Derives the tints from the theme until onToolbarSwatchReady supplies colors.
        applyToolbarTheme(-1);
    }

    /**
     * Only code 50, from the write-settings screen, is handled: when the right is now granted the
     * parked request continues with the storage permission step, otherwise it is dropped. The
     * result code is not consulted; canWriteSettings reads the current state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The cases match the request codes from requestRingtonePermission. pendingTrackIndex
        // holds the track index saved before the prompt. The pending state is cleared on every
        // path, including a denial or an empty grantResults array.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneAction(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneAction(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtoneAction(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 go to the base class, but the parked values are still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate; TrackInfoScrollY is only refreshed when the dialog is
     * showing and its scroll view is found, else the last value stays.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Playlist manager requests
     */

    private void savePlaylist() {
        // The manager reads the playlist from its static current slot, so that slot is set before
        // the service starts; the reply is PLAYLIST_SAVED or ERROR.
        final String playlistFileName = "Audio460394_playlist.json";
        final Intent save_intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.action.SAVE", null, this, Audio460394_PlaylistManager.class);
        save_intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio460394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    /**
     * The max age goes to the manager, which answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
     * latter makes PlaylistManagerReceiver expand the track resources instead.
     */
    private void loadPlaylist (final long refreshMaxAge) {
        final String playlistFileName = "Audio460394_playlist.json";
        final Intent load_intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.action.LOAD", null, this, Audio460394_PlaylistManager.class);
        load_intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", playlistFileName);
        load_intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMaxAge);
        startService(load_intent);
    }

    /**
     * Show the track info dialog for the given item and listener statistics.
     */

    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // Clears the pending fetch, then on the UI thread closes the progress dialog (id 3), fills
        // the info fields and opens the info dialog (id 2) scrolled to the top.
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog makes a later showDialog(3) build it anew.
                    removeDialog(3);
                    fillTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the pending fetch without opening any dialog.
     */
    void prepareTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * With real listener stats the title gains the server title after a blank line and the
     * shoutcast text lists status, current and unique, peak and maximum listeners and bitrate, one
     * per line. Artist, album and year are always emptied, which hides their sections.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String shoutcast;
        // The empty stats are compared by reference with ListenerStats.empty().
        if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
            String NEWLINE = System.getProperty("line.separator");
            // Example: an empty server title leaves the item title alone.
            if (listenerStats.getServerTitle().length() > 0) {
                trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + listenerStats.getServerTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String listeners_status;
            // A non-zero status is shown as online.
            if (listenerStats.status != 0) {
                listeners_status = getString(R.string.metadata_status_online);
            } else {
                listeners_status = getString(R.string.metadata_status_offline);
            }
            String current = getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners));
            String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners));
            String maximum = getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
            shoutcast = listeners_status + NEWLINE + current + NEWLINE + peak + NEWLINE + maximum + NEWLINE + bitrate;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void startStatusBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts once the status view has been found; the view is then forced visible.
     */
    private void stopStatusBlink() {
        if (blinker != null  &&  statusView != null) {
            blinker.stop();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the refresh button to the animated state, or remember to do so once the menu item exists.
     */

    private void startRefreshAnimation() {
        // Without the menu item the request is parked in refreshSpinning until
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Set the refresh button to the stopped state.
     */

    private void stopRefreshAnimation() {
        // refreshSpinning is cleared either way, so a parked request is dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the share text for a track.
     */

    private String buildTrackText(AudioItem audioItem) {
        // Example: title Song, no album, artist A and shoutcastInfo B give Song (A, B); a url item
        // appends a space and its uri. A titleless item uses its uri alone. The result is always
        // wrapped in the listening_to string.
        String result = "";
        if (audioItem != null) {
            String str = audioItem.title;
            if ((str != null) && (str.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.shoutcastInfo;
                boolean have_album = ((album != null) && (album.length() > 0));
                boolean have_artist = ((artist != null) && (artist.length() > 0));
                boolean have_year = ((year != null) && (year.length() > 0));
                if (have_album || have_artist || have_year) {
                    str += " (";
                    if (have_album) {
                        str += album;
                        if (have_artist) {
                            str += ", " + artist;
                        }
                        if (have_year) {
                            str += ", " + year;
                        }
                    } else if (have_artist) {
                        str += artist;
                        if (have_year) {
                            str += ", " + year;
                        }
                    } else if (have_year) {
                        str += year;
                    }
                    str += ")";
                }
                if (audioItem.isUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += audioItem.uri;
                }
                result = str;
            } else {
                str = audioItem.uri;
                if ((str != null) && (str.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * createDialog
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // both are managed, so showDialog reuses them and onPrepareDialog refreshes them each
        // time.
        switch (id) {
            case 2:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog by OK or by cancel both stop it from being restored.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so it is built anew; with no task pending it is just cancelled.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Refreshes a managed dialog each time it is shown; for id 3 this is where the info fetch
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, line and text only for a non-empty value and hides all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoDescription);
                            titleView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text is laid out; it applies
                                // trackInfoScrollY, which is 0 for a freshly opened dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            }
            case 3:
            {
                // A null item posts TrackInfoErrorRunnable instead of fetching anything.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // A live stream whose uri equals lastBadUrl is shown at once with empty stats
                // instead of being queried again.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        /**
                         * Live streams report their listener statistics
                         */
                        StreamInfoTask request = new StreamInfoTask(new MetadataLoadListener(this, trackItem));
                        // Kept in pendingTask so cancelling the progress dialog or destroying the
                        // activity cancels it.
                        pendingTask = request;
                        request.execute(new String[] { trackItem.uri });
                        return;
                    }
                    showTrackInfo(trackItem, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                InfoCallback infoListener = new TrackInfoLoadListener(this, trackItem);
                // Example: folder music and uri a.mp3 open music/a.mp3 from the assets; an empty
                // folder leaves the uri as is.
                if (trackItem.isAsset()) {
                    AssetInfoTask request = new AssetInfoTask(infoListener);
                    pendingTask = request;
                    try {
                        String uri = trackItem.uri;
                        final String folder = playlist.folder;
                        if ((folder != null) && ( ! "".equals(folder))) {
                            uri = folder + "/" + uri;
                        }
                        request.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new ShowTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are queried over HTTP at their
                // uri.
                HttpInfoTask request = new HttpInfoTask(infoListener);
                pendingTask = request;
                request.execute(new String[] { trackItem.uri });
                return;
            }
            default:
                break;
        }
    }

    /**
     * onStart
     */

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        startService(new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is outstanding, for example one begun by playTrack.
        if ( ( ! serviceBound) && ( ! serviceBindRequested) ) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connects, or the current playback when it is
        // already bound.
        refreshPlaybackUi();
    }

    /**
     * Looks the seek bar up again on every call. When the service is missing or plays another
     * playlist, all controls go idle; otherwise the bar's maximum and position come from a
     * prepared service, polling restarts while it plays, and a new seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || ( ! isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when none is shown yet or
                // it reads no_track, so an error message set by the receiver stays.
                if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int lastPosition = audioService.getCurrentPosition();
                if (lastPosition != -1) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTimeText(TimeFormat.format(lastPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total_time = audioService.getDuration();
                if (total_time != -1) {
                    setTotalTimeText(TimeFormat.format(total_time));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this screen's playlist; setProgress calls
                    // from the code arrive with fromUser false.
                    if ((fromUser) && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play hands the local playlist to the service and plays its current index. Previous and next
     * go through the service while it plays this playlist, and otherwise only move the local
     * index.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A null playlist sends index 0.
                final int trackNum = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intentPlay.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", trackNum);
                intentPlay.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                startService(intentPlay);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intentPause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intentStop);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Moving locally changes which row the next play starts from.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved preference, not on the
            // playlist field.
            Playlist.ShuffleMode shuffle = getSavedShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
            switch (repeat) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Order: save the playlist, cancel the sync task, unbind both services, unregister the
     * receivers, drop the view references. The save is skipped while the manager reports saving or
     * expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && ( ! Audio460394_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            // Nulling lets startCacheSync start a fresh task after the next start.
            cacheSyncTask = null;
        }
        // The cache service is bound in every onStart, so it is unbound here each time.
        unbindService(cacheServiceConnection);
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        /**
         * Remove references to UI
         */
        trackTitleView = null;
        // Forces refreshPlaybackUi and setTrackTitle to look these views up again.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An expandable playlist is expanded again when the manager's last status was EXPANDED, or
     * reloaded with a 24-hour max age when it was SAVED; any other status requests nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status = Audio460394_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept as an always-visible action when enabled. Refresh is kept only when
        // needRefresh is set, and a parked refresh animation starts now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)  {
            SubMenu shuffle_submenu = item.getSubMenu();
            if (shuffle_submenu != null) {
                Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
                int selected_id;
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected_id = R.id.shuffle_mode_off;
                } else {
                    selected_id = R.id.shuffle_mode_on;
                }
                MenuItem selected_item = shuffle_submenu.findItem(selected_id);
                if (selected_item != null) {
                    selected_item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)  {
            SubMenu repeat_submenu = item.getSubMenu();
            if (repeat_submenu != null) {
                Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
                int selected_id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case ONE_TRACK:
                        selected_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected_item = repeat_submenu.findItem(selected_id);
                if (selected_item != null) {
                    selected_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffle_mode;
        Playlist.RepeatMode repeat_mode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                // Scrolls only while the service plays this playlist and its current index is
                // valid; otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh :
                // The scroll position is saved before expanding so updateTrackList can restore it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries set the mode without a toast and need a playlist.
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat_mode, null);
                    handled = true;
                }
                break;
            case R.id.share :
            {
                /**
                 * Do native Android share
                 */
                String shareText = "";
                // A prepared service supplies the now-playing text and, for url items, the uri;
                // otherwise the local current item is described by buildTrackText, and the app
                // name is the last fallback.
                if ((audioService != null) && (audioService.isPrepared()) ) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && ( ! title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrl())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off :
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle_mode, null);
                break;
            case R.id.shuffle_mode_on :
                shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle_mode, null);
                break;
            case R.id.stop :
            {
                if (audioService != null) {
                    final Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if ( ! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The item id is the track index and the group id the action from onTrackContextMenu; an item
     * id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1 : {
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm first need the right to write settings,
                    // then the storage permission; request codes 1 to 3 carry the sound type
                    // through both steps.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackPosition);
                    } else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                    return true;
                }
                break;
            }
            case 2 : {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackPosition);
                    } else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                    return true;
                }
                break;
            }
            case 3 : {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackPosition);
                    } else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                    return true;
                }
                break;
            }
            case 4 : {
                if (shareAllowed) {
                    // Builds a plain-text share of this row; a missing playlist or item shows a
                    // toast and returns true at the end.
                    String text;
                    Intent sharingIntent = null;
                    if (playlist != null ) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            text = buildTrackText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            }
            case 6 : {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // Showing dialog 3 starts the info fetch for pendingTrackItem in
                        // onPrepareDialog.
                        showDialog(3);
                    }
                }
                return true;
            }
            // Cache and play: the download carries a PendingIntent for AudioService's PLAY action
            // with the track index, playlist id, manager prefix, optional title and a second
            // PendingIntent that reloads the saved playlist file.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && (audioItem.isCacheable()) && ( ! audioItem.type.isLiveStream())) {
                        // Separate request codes from RequestCodeGenerator keep the autoplay and reload
                        // PendingIntents from being merged with earlier ones that have equal
                        // intents.
                        final int autoplayRequestId = RequestCodeGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent autoplayIntent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", trackPosition);
                        autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio460394_PlaylistManager.getActionPrefix());
                        if ((audioTitle != null) && ( ! audioTitle.isEmpty())) {
                            autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio460394_PlaylistManager.createLoadIntent(this, "Audio460394_playlist.json");
                        autoplayIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestId, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With the cache service bound the request goes directly; otherwise
                            // the same request is sent as a DOWNLOAD intent, which also starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                final Intent queueIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(queueIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && (audioItem.isCacheable()) && ( ! audioItem.type.isLiveStream())) {
                        // Download only, without autoplay; direct when bound, else through a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent queueIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
                        startService(queueIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play from the beginning: a paused current row would otherwise resume.
                if (item.getGroupId() == 15 && audioService != null) audioService.seekTo(0);
                playTrack(trackPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pausing applies only to the current row of the playlist the service plays.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            // Stopping has the same condition as pausing.
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets saved progress to 0: the playing row also seeks to 0, other rows only reset
            // their cache entry, and nothing happens without the cache service.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the download directly when bound, else through a DELETE intent to the cache
            // service.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Groups whose conditions failed still report the item as handled.
        return true;
    }

}
