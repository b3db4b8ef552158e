package com.belvebex.lagudangdutlawasoffline;

import android.Manifest;
import android.app.Activity;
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
 * Acts as its own click listener and as the adapter's track-click and track-menu listener, which
 * is why refreshTrackList passes this three times when it creates the PlaylistAdapter.
 */
public class Audio460387 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    // Static fields
    private static boolean enabled = true;

    /**
     * Static, so one ThemeChecker serves every instance; isParentReachable asks it whether the
     * activity uses the "material" theme.
     */
    private static AndromoActivity.ThemeChecker sharedHelper = new AndromoActivity.ThemeChecker();

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all receivers through it,
     * so it has to be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Member fields
    int appNameResId = -1;
    /**
     * Set from onToolbarSwatchReady when a dominant swatch colour is given (anything but -1), and
     * then painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across permission dialogs
     * and the system settings screen: 1 is ringtone, 2 notification sound and 3 alarm, matching
     * the context-menu groups. A -1 in either field means nothing is pending, and each outcome
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * comparing it with the no_track string tells the player code whether a real title is on
     * screen.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still refer to the service; until the first connection it is null, which is
     * why almost every player method tests it.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. onCreate builds it from resources or a PlaylistManagerReceiver
     * broadcast replaces it; onServiceConnected may swap in the service's own instance when
     * isSamePlaylist matches, so the activity and the service then share one object.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects; context-menu actions that need it fall back to
     * starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created on first use by showToast and reused, so a quick run of shuffle or repeat toggles
     * changes the text of one toast rather than queuing several.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; replaced in applyToolbarColors from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors sets it to a muted form
     * of primaryColor when the theme gives a toolbar style, otherwise to primaryColor itself.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceStarting turns true when a bind is requested and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps one bind per start.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which context-menu entries are offered and whether share is an action-bar
     * item; onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers exist only between onStart and onStop; a null field is what lets onStart
     * register a fresh one and onStop skip unregistering.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one CacheSyncTask per start: startCacheSync does nothing while this is set, and only
     * onStop cancels and clears it, so a later call in the same start is ignored even after the
     * task has finished.
     */
    private CacheSyncTask cacheTask;

    // Dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. onSaveInstanceState reads it from the open
     * dialog, onCreate restores it and onPrepareDialog scrolls back to it; showTrackInfo and
     * updateTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by setTrackInfo, rendered by onPrepareDialog for dialog 2,
     * and saved and restored through the bundle so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind dialog 3. It is parcelled as "GettingTrackInfo"
     * so that after recreation onPrepareDialog can start the lookup again; null means no lookup is
     * pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    LoadTask currentTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBad: when they are equal,
     * onPrepareDialog skips the stream lookup and shows empty listener stats. Volatile so reads
     * from other threads see the latest value; it is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel handlers clear it, and onCreate uses
     * it to avoid asking for the one-day playlist refresh during restoration.
     */
    boolean showingTrackInfo;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it switches
     * the activity to loading, expanding and saving through Audio460387_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available;
     * onServiceConnected and refreshTrackList consume and reset it.
     */
    private boolean autoPlayPending;
    private boolean wasPaused;
    /**
     * Visibility the next blink tick will apply to the current-time text; it starts false, so the
     * first tick hides the text.
     */
    private boolean blinkVisible = false;

    // Refresh action
    private MenuItem refreshItem;
    /**
     * A refresh spinner start that is waiting for the refresh menu item to exist;
     * onCreateOptionsMenu starts it then. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Created during construction on the main thread, so runnables posted to it, such as those
     * from showTrackInfo, run on the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshTrackList first has both playlist and service plays it and
     * clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Control views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection for AudioService; the bind comes from onStart or playTrackAt, the unbind from
     * onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; the code below tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();   // This adds the onSeekBarChangeListener

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles playlists: a service with no playlist or an empty one is given this one
            // from the start; a service already holding the same playlist lends its instance to
            // the activity so the list shows the service's current index and state; a service
            // playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlistToPlay = audioService.getPlaylist();
                if (playlistToPlay == null || playlistToPlay.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(playlistToPlay)) {
                        playlist = playlistToPlay;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so its rows read the same
                        // object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistToPlay);
                        }
                    }
                }
                // An index from the intent wins over autoPlayPending, and both are cleared, so one
                // connection starts at most one track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is chosen before mergeAndDeleteCache is called for the
            // activity-named file, and both happen before startCacheSync reads cache state.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio460387_cache.dat");
            // Does nothing if the playlist has not been built or loaded yet; refreshTrackList
            // calls it again when the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // hidden and shown; nothing happens before the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: copies the service position into the seek bar and time label and re-posts
     * itself one second later while the service is playing. It ends on the first tick after
     * playback stops or after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat call every second while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts the paused blink; it is called when the service connects paused, on a Paused state
     * broadcast, and when a loaded playlist meets a paused service.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blink and makes the time visible again, since a tick may have left it hidden; does
     * nothing before currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the modes that getShuffleMode and getRepeatMode read from
     * preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Puts the seek bar and the current-time label back to zero; the bar is looked up again
     * because onStop may have cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it; CacheSyncTask uses it to confirm downloads.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadUrl; null never counts as new.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Saves list position and player state into the activity's own preferences file. The first
     * completely visible row is stored as "listIndex", where -1, returned when no row is fully
     * visible, for example with an empty list, becomes 0; refreshTrackList reads it back to
     * scroll. Runs from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    // Save player state
                    if (playlist != null) {
                        // Playback state is stored by enum name with the current index beside it,
                        // and only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460387_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether up-navigation to a parent is offered depends on the material theme check.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the music_controls stub, the recycler and the
        // control ids that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, then
     * gets the playlist: built at once from the resource arrays when not expandable, otherwise
     * requested from the playlist manager unless it is already loading or expanding. Binding to
     * the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460387_activity_title);
        // The music controls layout is inflated into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need a click listener.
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
        // The recycler view is used without a null check, so audio_main must define R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share fallback uses it for the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            // A saved pending item means an info lookup was running when state was saved; it
            // counts as restoring track info, so the playlist load below does not ask for the
            // one-day refresh.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored title text is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent can ask for a track to start playing once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when the playlist manager is idle does onCreate start its own load or build;
        // otherwise a load or expand from an earlier instance is still running and its broadcast
        // will deliver the playlist.
        if (!Audio460387_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460387_track_types,
                    R.array.Audio460387_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, refreshing it if older than one day.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable: the playlist is built straight from the file, title, description
                // and type arrays with the saved shuffle and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio460387/playlist_887814_707472_460387";
                Playlist.Builder b = builder.addTracks(this, R.array.Audio460387_track_files,
                        R.array.Audio460387_track_titles,
                        R.array.Audio460387_track_descriptions,
                        R.array.Audio460387_track_types);
                b.source = Playlist.Source.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.className = getClass().getName();
                playlist = b.build();
                refreshTrackList();
            }
        }
        else {
            // With no bundle the expandable flag is recomputed; after recreation the restored
            // value is kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460387_track_types, R.array.Audio460387_track_files);
            }
            // If an expand is already running, the refresh spinner is started, or scheduled until
            // the menu exists.
            if (Audio460387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to derive its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into contentAdLayout again when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Brings the cache state of the playlist items in line with the files present and the current playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background thread reads the activity's
         * playlist and service fields through it.
         */
        Audio460387 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isAvailable() decides whether cached files may count as present; isConnected()
                // decides whether queued downloads start.
                boolean storageMounted = NetworkChecker.isAvailable();
                boolean online = NetworkChecker.isConnected();
                // With the player bound, entries are also matched against the track the service is
                // on.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentTrack is decided against
                    // AudioItem.none() instead of the service's item.
                    AudioItem currentTrack = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked on each row so onStop can end the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaUri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if (activity.audioCacheService.isCached(mediaUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(mediaUri);
                                // Example: an entry flagged cached whose file is missing, or whose
                                // storage check fails, is unflagged; an entry not flagged but with
                                // status DOWNLOADED is flagged when its file is present and set to
                                // NONE otherwise.
                                if (item.cached) {
                                    // An entry stays cached only while the cache storage is
                                    // usable and its file exists.
                                    if (!(storageMounted && activity.isCachedFilePresent(item.fileName))) {
                                        // Marked as cached, but the file is missing.
                                        activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                    }
                                    else {
                                        // Mark as not cached.
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the item fetched above, before any of the
                                // updates just made.
                                CacheItem.CacheStatus status = item.status;
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    // Queued items are downloaded when online
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    // A row left at PLAYING or STREAMING that is no longer the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its entry is
                            // left unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    // Stopped items are left alone.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setItemStatus(mediaUri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player bound, only the cached flag is checked against the files;
                    // playing states are left as they are.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaUri = track.uri;
                            if (activity.audioCacheService.isCached(mediaUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(mediaUri);
                                // Cached with its file present: nothing to change, so the row is
                                // skipped without setting changed.
                                if (item.cached) {
                                    if (storageMounted && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                }
                                else {
                                    // Entries neither flagged cached nor DOWNLOADED are skipped.
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task is declared without type parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after cancellation or when the list view is gone; otherwise the whole list
            // is rebound to show the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a sync only when both the cache service and the playlist exist; it is called from the
     * cache connection and from refreshTrackList, so whichever of the two arrives second sets it
     * going.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True when the service is set and its playlist is the same playlist, by isSamePlaylist, as
     * the one shown; many controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Retrieve the status of the WRITE_SETTINGS permission
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a manager the
     * device is treated as voice capable.
     */
    private boolean isVoiceCapable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Expands the refresh action view as a spinner if the menu item exists; otherwise sets
     * refreshAnimating so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;   // Animation started
        }
        else {
            refreshAnimating = true;    // Schedule start when available
        }
    }

    /**
     * Collapses the spinner if shown and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the player from the service. When the service plays this playlist, the bar is
     * enabled, its maximum set from getDuration(), title, position and total time filled in, and
     * the progress loop started if playing; otherwise all resets to "0:00", the no_track title and
     * the play button. The seek bar is looked up afresh on each call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when nothing real is shown: a
                    // null view, as after playTrackAt, a null status or the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormat.format(position);
                    }
                    else {
                        // Set position to zero
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);
                    int duration = audioService.getDuration();
                    String totalTimeStr;
                    // A duration of -1 shows as "0:00".
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.format(duration);
                    }
                    else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTime(totalTimeStr);

                    if (audioService.isPlaying()) {
                        // Post an update in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only drags by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The seek goes to the service only when it plays this playlist, though
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            // Alter underlying media player's current position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is rebound so that row highlights for a playing track are cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(int selectedTrack) {
        // Negative indices from the adapter are ignored.
        if (selectedTrack < 0) {
            return;
        }
        playTrackAt(selectedTrack);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks trackIndex as current, gives this playlist to the service and sends it a play intent
     * for that index. If the service is not bound yet, it is bound here and the UI update waits
     * for onServiceConnected; with no track or no service nothing is played.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The track comes from the adapter, so an index beyond its rows yields null and stops
            // the play.
            track = adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Tell the media player to play the selected item.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi show the service's now-playing
            // text for the new track.
            trackTitleView = null;
            // audioService can outlive the binding after onStop, so a play can be requested while
            // unbound; the bind here restores the connection.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Builds the listening_to text for a track: the title, then in parentheses the non-empty ones
     * of artist, album and shoutcastInfo joined by ", ", then the uri for url tracks. Example:
     * title "Song", artist "Ann", empty album and shoutcastInfo "Live" give "Song (Ann, Live)";
     * with no title the uri alone is used.
     */
    private String buildTrackDescription(AudioItem track) {
        String listeningText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.shoutcastInfo;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                listeningText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", ";
                            listeningText += album;
                        }
                        if (hasYear) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            listeningText += album;
                            if (hasYear) {
                                listeningText += ", ";
                                listeningText += year;
                            }
                        }
                        else {
                            if (hasYear) {
                                listeningText += year;
                            }
                        }
                    }
                    listeningText += ")";
                }
                // A url track gets its address appended after a space so the shared text carries
                // it.
                if (track.isUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += track.uri;
                }
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    listeningText = track.uri;
                }
            }
        }
        // Whatever was built, even an empty string, is wrapped in listening_to.
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Inflates the options menu, keeps share as an action-bar button when enabled, and keeps the
     * refresh item only for expandable playlists, starting a spinner that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set action bar share item state
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is assigned only here; startRefreshAnimation and stopRefreshAnimation depend
        // on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * track index, which onContextItemSelected reads back. Cache entries appear only for cacheable
     * non-live tracks, and the play entries depend on whether the row is the service's current
     * track of this playlist.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony.
            if (showRingtoneOption && isVoiceCapable()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
            // Even with a valid index, a null track makes cacheable false.
            final boolean cacheable = track != null && track.isCacheable() && !track.type.isLiveStream();
            // current means the service is on this playlist and the row is its current index; it
            // selects between the plain play entry (14) and the restart, pause, stop and reset
            // entries (15 to 18).
            final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if (cacheable) menu.add(11, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
            if (cacheable) menu.add(12, trackIndex, 0, R.string.audio_context_menu_cache);
            // Cancel download is offered only while the cache service is bound, since its handler
            // has no intent fallback.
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
     * Checks the menu choice for the playlist shuffle mode.
     *
     * @param m the menu for selecting shuffle mode
     * @param checkId the identifier of the menu choice that is checked
     */
    private static void setShuffleSelected(MenuItem m, int checkId) {
        if (m != null) {
            SubMenu subMenu = m.getSubMenu();
            if (subMenu != null) {
                MenuItem child = subMenu.findItem(checkId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
    }

    /**
     * Checks the menu choice for the playlist repeat mode.
     *
     * @param m the menu for selecting repeat mode
     * @param checkId the identifier of the repeat mode choice that is checked
     */
    private static void setRepeatSelected(MenuItem m, int checkId) {
        if (m != null) {
            SubMenu subMenu = m.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatSelection = subMenu.findItem(checkId);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }
    }

    /**
     * Sets the shuffle and repeat submenu check marks from the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle and repeat check marks to the current playlist values
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null && shuffle.getSubMenu() != null) {
            setShuffleSelected(shuffle,
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null && repeat.getSubMenu() != null) {
            // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    setRepeatSelected(repeat, R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    setRepeatSelected(repeat, R.id.repeat_mode_all);
                    break;
                default:
                    setRepeatSelected(repeat, R.id.repeat_mode_off);
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches on the group ids set in onTrackContextMenu, with the item id as the track index;
     * an item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        // Info: the track is kept in pendingItem and the progress dialog is shown;
                        // onPrepareDialog for id 3 starts the lookup.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm use their group number as the permission
                    // request code. When settings cannot be written yet, the settings screen comes
                    // first and onActivityResult continues the request.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        // Share the audio item referenced by itemId.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                // Falls back to the app name when the text is empty.
                                String listeningText = buildTrackDescription(track);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(
                                            R.string.listening_to,
                                            AppInfo.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The share activity starts only when a track was found.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play from the beginning: a paused current row would otherwise resume.
                    if (item.getGroupId() == 15 && audioService != null) audioService.seekTo(0);
                    // Both play entries go through playTrackAt with the row index.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 11:
                    // Cache the item and play it.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodeGenerator. With
                            // flags 0, an existing PendingIntent with an equal intent and request
                            // code would be returned with its old extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            // The play intent the cache service fires after the download names the
                            // track, player type, playlist id, playlist manager prefix and title,
                            // so the player can find this playlist without the activity.
                            Intent playIntent = new Intent(
                                    "com.belvebex.lagudangdutlawasoffline.audio.action.PLAY",
                                    null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460387_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TITLE",
                                        title);
                            }
                            // A second PendingIntent, for loading Audio460387_playlist.json
                            // through the playlist manager, travels inside the play intent; it
                            // gets its own request code so it does not match the play
                            // PendingIntent.
                            Intent playlistLoadIntent = Audio460387_PlaylistManager.createLoadIntent(
                                    this, "Audio460387_playlist.json");
                            playIntent.putExtra(
                                    "com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                            track.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                else {
                                    // Start the caching service, then have it play the item.
                                    Intent cacheIntent = new Intent(
                                            "com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI",
                                            track.uri);
                                    cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // Reached when getService returned null; the user is told the
                                // audio service could not start.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Cache the item without playing it.
                    if (playlist != null) {
                        // Cache only: the same path as above without a play intent, with AUTOPLAY
                        // false when the service has to be started.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI",
                                        track.uri);
                                cacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel caching the item.
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; with none, nothing happens.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 19:
                    // Delete the cached item.
                    if (playlist != null) {
                        // Delete uses the bound service or, failing that, a DELETE intent to
                        // AudioCacheService.
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            }
                            else {
                                Intent deleteCacheIntent = new Intent(
                                        "com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI",
                                        track.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track of this
                    // playlist, the same check that offered them.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The pause action toggles playback in the service.
                        Intent toggleIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(toggleIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset position: for the current track the service seeks to 0 and the cached
                    // progress is cleared; for other rows only the cached progress is cleared, and
                    // only while the cache service is bound. The list is redrawn when either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under "PLAYLIST_MODE" and toasts a non-empty message; the
     * menu passes null for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the one just
                // shuffled here, so a shared or already matching list is not shuffled twice; with
                // no activity playlist it is reshuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, playlist, indicator, the "REPEAT_MODE" preference and an
     * optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named file shared by the shuffle and repeat settings, separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvebex.lagudangdutlawasoffline.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF's name when none is stored, so the playlist
     * and service fallbacks are used only when getPrefs returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this playlist and the
                // index is valid; otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // List position and player state are saved before the playlist is rebuilt.
                savePlaylistState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the base class handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus a web uri, then the playlist's
                // current track, and last the app name from appNameResId.
                String listeningText = "";
                // Example: a prepared service whose now-playing text is "Song" on a url item gives
                // listening_to of "Song", a space and the uri; a no_track text leaves only the
                // uri.
                if (audioService != null && audioService.isPrepared()) {
                    // Share the current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices also pass to the base class, whose result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the saved request and track
     * continue to the storage permission step; otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the info lookup, dialog contents and refresh flags that onCreate restores; the scroll
     * offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist; previous and next go to the service when it plays this
     * playlist, otherwise they only move this playlist's current index and redraw the list.
     * Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra(
                            "com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // This toggles playback
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist has checked that audioService is non-null inside this
                // branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(backIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent forwardIntent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(forwardIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor; SEQUENTIAL and any other mode set the
     * shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service plays this playlist, and play
     * otherwise; example: playing true while the service is on another playlist still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses control colours: -1 means take primaryColor from the title text colour of the
     * toolbar theme's swatch, and any other value is used as given. secondaryColor becomes a muted
     * form of primaryColor when a toolbar theme exists, or equals it otherwise. With -1 and no
     * toolbar theme, primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int parentToolbarColor) {
        if (parentToolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                parentToolbarColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, toolbarThemeId));
                primaryColor = parentToolbarColor;
            }
        }
        else {
            primaryColor = parentToolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getSwatch(this, toolbarThemeId), primaryColor);
        }
        // Main controls and time labels get primaryColor; shuffle and repeat start in
        // secondaryColor until their indicators are redrawn.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change; onPause resets it to
        // false.
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, coming back to the activity repeats an expand that had completed,
     * or reloads a saved file, refreshing it when a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status = Audio460387_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload, refreshing if idle for one day or more.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Codes 1 to 3 set the ringtone, notification sound or alarm from pendingTrackIndex when
     * storage permission was granted; other codes go to the base class. The pending fields are
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; OK starts it with request code 50, and cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {
        // Explain the request, then let the user grant the WRITE_SETTINGS permission in the system settings.
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.belvebex.lagudangdutlawasoffline"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the request, then: without storage permission it shows the rationale dialog first or
     * asks directly, and onRequestPermissionsResult finishes the job; with permission the sound is
     * set at once and the pending fields cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;
        // Check permission status.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The permission request uses pendingRequestCode as it stands
                                    // when OK is pressed.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio460387.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already have the required permission.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device takes calls; each failure
     * shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
        String playlistFolder = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String streamRequest = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, streamRequest, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isVoiceCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            playlistFolder = playlist.folder;
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                            ringtoneIntent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String formattedMsg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, formattedMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; dismissing by
     * back or outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields. With metadata, a non-empty stream title goes under the track title
     * after a blank line: "Song" and "Live set" give "Song", an empty line, then "Live set".
     * Artist, album and year are always emptied, so those sections stay hidden. metadata is
     * compared with ListenerStats.empty() by identity, not equals().
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ListenerStats.empty()) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = metadata.getServerTitle().length() > 0
                    ? audioItem.title + lineEnd + lineEnd + metadata.getServerTitle()
                    : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // A non-zero status counts as online.
            sb.append(getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineEnd);
            sb.append(getString(
                    R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(lineEnd);
            sb.append(getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners));
            sb.append(lineEnd);
            sb.append(getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners));
            sb.append(lineEnd);
            sb.append(getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate));
            shoutcastText = sb.toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the running lookup, then on the main thread closes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats metadata) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops dialog 3 so a later info request builds and prepares a
                    // fresh progress dialog.
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the running info load and its item before a track-info dialog opens.
     */
    void prepareTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled track-info dialog starts scrolled to the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds dialog 2 from audio_track_info, with OK and cancel both marking it closed, and dialog
     * 3 as an indeterminate progress dialog whose cancel stops the lookup; other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling does nothing when no task is running.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Dialog 2: each section is shown with its text when non-empty and hidden, with heading and
     * divider, otherwise; a missing title shows track_has_no_title. Dialog 3: starts the lookup
     * for pendingItem, choosing an asset, http or stream task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown, and
                        // posted so it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A null pending item posts the error runnable instead of starting a task.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    pendingItem = audioItem;
                    final InfoCallback callback = new Audio460387_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String assetPath = playlist.folder;
                            // Assets are opened inside the playlist folder when one is set;
                            // example: folder "music" and uri "track.mp3" open "music/track.mp3".
                            if (assetPath != null && !"".equals(assetPath)) {
                                filename = assetPath + '/' + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio460387_ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio460387_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Other non-live items are looked up over http from their uri.
                        HttpInfoTask httpTask = new HttpInfoTask(callback);
                        currentTask = httpTask;
                        httpTask.execute(new String[]{audioItem.uri});
                    }
                }
                else {
                    // Live stream
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        // This stream's uri differs from lastBadUrl, so its listener stats are
                        // queried; an equal uri goes to the else branch and shows empty stats at
                        // once.
                        pendingItem = audioItem;
                        final StreamInfoTask.ItemListener callback = new Audio460387_StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio460387_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchRgb,
                                        int dominantAccentColorOrDefaultTextColor) {
        // -1 means no dominant swatch, so the controls keep their background; the accent colour is
        // passed on, where -1 again means theme colours.
        if (dominantSwatchRgb != -1) {
            toolbarColor = dominantSwatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(dominantAccentColorOrDefaultTextColor);
    }

    /**
     * Starts and binds the cache service, binds the player unless a bind is already pending or
     * live, registers the player, ringtone and playlist-manager receivers once each, and redraws
     * the player.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startService(new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent(
                    "com.belvebex.lagudangdutlawasoffline.audio.action.START",
                    null,
                    this, AudioService.class);
            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
            // The START intent is only bound here; play intents start the player service later.
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is not already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist in a background service.
        if (playlistExpandable && !Audio460387_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The cache connection is unbound without a check because onStart binds it on every start.
        unbindService(cacheServiceConnection);
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it afterwards.
     */
    private void requestPlaylistExpand() {
        Intent requestIntent = new Intent(
                "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio460387_PlaylistManager.class);
        // The manager receives a playlist with the same path, source, modes and class name that
        // onCreate builds, and the intent names the resource arrays to expand, the file to save
        // to, and that it should save afterwards.
        Playlist.Builder b = new Playlist.Builder(this);
        b.path = "Audio460387/playlist_887814_707472_460387";
        b.source = Playlist.Source.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.className = getClass().getName();
        Audio460387_PlaylistManager.setCurrentPlaylist(b.build());
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460387_track_files);
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460387_track_titles);
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460387_track_descriptions);
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460387_track_types);
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME",
                "Audio460387_playlist.json");
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(requestIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio460387_playlist.json with maxAge in milliseconds;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED or, on PLAYLIST_NOT_LOADED, falls back to
     * an expand.
     */
    private void requestPlaylistLoad(final long maxAge) {
        Intent requestIntent = new Intent(
                "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.action.LOAD",
                null,
                this, Audio460387_PlaylistManager.class);
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME",
                "Audio460387_playlist.json");
        requestIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(requestIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the current playlist: starts a cache sync, creates the adapter once or swaps its
     * playlist, scrolls to the saved "listIndex", then handles pending autoplay. Autoplay starts
     * only when the service is stopped, or paused on another playlist; example: autoPlayTrack 3
     * with the service paused on this playlist only clears the request.
     */
    private void refreshTrackList() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio460387));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The same per-activity file that savePlaylistState writes.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playVisiblePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playVisiblePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending request there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean playVisiblePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playVisiblePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves the playlist set as its current one, so it is set before the SAVE intent
     * starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.action.SAVE",
                null,
                this, Audio460387_PlaylistManager.class);
        saveIntent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME",
                "Audio460387_playlist.json");
        Audio460387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keeps the current track and player state of the service's playlist in the newly loaded playlist and hands
     * the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list has the same content as the activity's old one, the
                // index transfer is skipped and only the playback state is copied; a service on an
                // unrelated playlist is left untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. Example: service index 5 whose row no longer matches the
                    // playing item, which sits at 7 in the new list, gives 7; an index outside the
                    // new list leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Don't change the current position if out of range
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Unless the early return was taken, the service receives the new playlist and starts
            // from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player from AudioService broadcasts and ignores them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.STATE");
                intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the bar at zero; Stopped
                // resets progress and blanks a real title; Playing redraws the whole player;
                // Paused shows play and blinks the time. Every state change then rebinds the list.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; non-empty text is blanked while the
                // service is stopped and a real title is already shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Don't show the text while the service is stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through untouched; an error shows its message in the title.
                String errorMsg = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Takes playlists from the playlist manager. Loaded and expanded playlists replace the shown
     * one while keeping the saved modes, are synced with the service and shown; a playlist that
     * could not be loaded is expanded instead; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old playlist before it is replaced: the new one goes to the
                // service when the service had none or was on the same playlist.
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Retain user preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded playlist is saved back straight away.
                    savePlaylistToFile();
                    if (playThisPlaylist) {
                        // playThisPlaylist is true only when audioService was non-null, which
                        // guards this call.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved to load, so the playlist is built by expanding the resources.
                requestPlaylistExpand();
            }
            else if ("com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460387_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Retain user preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.Audio460387.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // ERROR_EXPANDING stops the spinner; loading and saving errors change nothing
                // here.
                String statusStr = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        wasPaused = false;
    }
}
