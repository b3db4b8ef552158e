/*
 * Runs a screen that lists a fixed set of audio tracks and lets the user play them through a bound
 * player service, cache them through a bound cache service, share them, and set them as ringtone,
 * notification or alarm sound. The playlist is either built straight from resource arrays in
 * onCreate or, when it is expandable, loaded and expanded by a separate playlist manager service
 * that answers through local broadcasts handled by PlaylistManagerReceiver. onStart starts and
 * binds both services and registers the receivers, and onStop undoes each of these, so bindings
 * and receivers are live only between those two calls. Player state comes back from the service as
 * broadcasts to AudioServiceReceiver, which updates the seek bar, time labels, title and
 * play/pause buttons, while CacheSyncTask walks the playlist off the UI thread to line cache
 * records up with the files on disk. Shuffle and repeat modes are kept in shared preferences and
 * copied into both the activity's playlist and the service's.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the click listener for the control buttons and also the row click and row
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times when
 * it builds the adapter.
 */
public class Audio460385 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Holds -1 until onCreate looks up the app name resource; the share paths format that name
     * into the listening_to text when no track text could be built.
     */
    int defaultNameResId = -1;

    /**
     * permissionRequestCode and pendingTrackIndex carry a ringtone, notification or alarm request
     * across the asynchronous permission and settings dialogs. -1 in either means nothing is
     * pending, and every path that finishes or abandons a request writes -1 back to both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the material theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean defaultFlag = true;

    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * fresh title may replace it.
     */
    private String statusText;
    /**
     * The title and time views are looked up on first use and cached; playTrack and onStop set
     * trackTitleView back to null so the next setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Both colors start at the same fixed value and are replaced by applyToolbarColor; the
     * controls use activeColor, while the shuffle and repeat indicators use inactiveColor whenever
     * their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * recyclerView and layoutManager are set in onCreate before any path that fills the list;
     * several methods read recyclerView.getAdapter() without a null check and depend on that setup
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * One Toast is created on first use and then reused, so showToast replaces the text of the
     * previous message instead of building a new Toast every time.
     */
    private Toast toast = null;

    /**
     * The running cache sync pass. startCacheSync starts one only while this is null, and only
     * onStop cancels and clears it, so at most one pass runs between an onStart and the following
     * onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheController pendingTask;
    /**
     * Looked up again on every refreshPlayerUi call and nulled in onStop; progressUpdater posts
     * itself on this view and stops once it finds it null.
     */
    private SeekBar seekBar;

    //Music controls
    private ImageButton playButton;
    /**
     * pauseButton and playButton share one spot in the control bar; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton pauseButton;

    //Services
    private AudioService audioService;
    /**
     * audioService and cacheService are filled in by the two service connections from the binder's
     * serviceReference. They stay null until the first connection, so every use checks them, and
     * onDestroy drops audioService.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBinding marks a bindService call made for the player service. onStart binds only when
     * neither flag is set, playTrack binds whenever serviceBound is false, and onStop unbinds when
     * either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    //Broadcast Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * The three receivers are registered with the local broadcast manager in onStart only while
     * null, and onStop unregisters each and sets it back to null, so none is ever registered
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //Track playing settings
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the AutoPlayTrack index from the launching intent, -1 for none;
     * onServiceConnected and refreshList consume it once and reset it. currentPlaylist is the
     * activity's own playlist, which can be a different object from, or a different list than, the
     * one the service plays; isPlayingCurrentPlaylist tells those cases apart.
     */
    private Playlist currentPlaylist;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads the saved JSON or builds the list directly, whether onStop saves the playlist
     * and whether onRestart reloads it, and it survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private boolean needsListRefresh;
    private boolean retainingConfig;

    /**
     * All menu switches start true. Each one gates both adding its context or options entry and
     * acting on it when selected, so turning one off hides the entry and also ignores the action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * refreshPending records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found. needRefreshAction decides whether
     * that item stays in the menu at all.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * State of the track info dialog. All of it is written in onSaveInstanceState and read back in
     * onCreate so an open dialog, or a fetch in progress, carries over a recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose info is being fetched and infoTask the fetch itself; both are
     * cleared when results arrive, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    LoadTask infoTask;
    /**
     * Address of the last stream info request that failed to connect. volatile makes a write from
     * one thread visible to reads on another; the value is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Text shown in the info dialog; onPrepareDialog hides every section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the activity's managed dialogs, passed to showDialog and removeDialog and switched
     * on in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onTrackContextMenu adds every entry with one of these groups and the
     * row index as its item id, and onContextItemSelected switches on the group to act on that
     * row.
     */
    static final private int GROUP_RINGTONE = 1;
    static final private int GROUP_NOTIFICATION_SOUND = 2;
    static final private int GROUP_ALARM_SOUND = 3;
    static final private int GROUP_SHARE = 4;
    static final private int GROUP_TRACK_INFO = 6;
    static final private int GROUP_CACHE_AND_PLAY = 11;
    static final private int GROUP_CACHE = 12;
    static final private int GROUP_CANCEL_DOWNLOAD = 13;
    static final private int GROUP_PLAY = 14;
    static final private int GROUP_PLAY_FROM_START = 15;
    static final private int GROUP_CONTROL_PAUSE = 16;
    static final private int GROUP_CONTROL_STOP = 17;
    static final private int GROUP_CONTROL_RESET = 18;
    static final private int GROUP_UNCACHE = 19;

    /**
     * Visibility the next blink tick applies to the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created as a field, so it is tied to the thread that constructs the activity; showTrackInfo
     * and the info fetch paths post through it to reach the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Connection to the player service. On connect it stores the service, refreshes the player
     * area, reconciles the service's playlist with currentPlaylist and only then handles a pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so the player service has to hand out that type
            // from its binding.
            Audio460385.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            Audio460385.this.serviceBound = true;

            // Now that the player service is bound, make sure the UI gets
            // refreshed with that player's current status.
            Audio460385.this.refreshPlayerUi();

            // A session already paused on this playlist starts the blinking time label straight
            // away, the same way AudioServiceReceiver reacts to a Paused broadcast.
            if ( (Audio460385.this.audioService != null) && Audio460385.this.isPlayingCurrentPlaylist() &&
                    (Audio460385.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {

                if(Audio460385.this.blinker != null) {
                    Audio460385.this.blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that isSamePlaylist matches with
            // ours, the activity adopts the service's object so both sides share one current index
            // and state, and the adapter is pointed at it. When the service holds nothing or an
            // empty list, ours is handed over. A different non-empty service playlist is left
            // untouched.
            if (Audio460385.this.currentPlaylist != null && Audio460385.this.audioService != null) {

                final Playlist playlist = Audio460385.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {

                    if (Audio460385.this.currentPlaylist.isSamePlaylist(playlist)) {

                        Audio460385.this.currentPlaylist = playlist;

                        Audio460385.this.audioService.startPosition = 0;
                        Audio460385.this.audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio460385.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                } else {
                    Audio460385.this.audioService.setPlaylist(Audio460385.this.currentPlaylist);
                    Audio460385.this.audioService.startPosition = 0;
                    Audio460385.this.audioService.setAutoResume(false);
                }

                // An autoplay index from the launching intent takes precedence over
                // needsListRefresh; it is reset after use so a later reconnect does not start the
                // same track again.
                if (Audio460385.this.autoPlayTrack >= 0) {
                    Audio460385.this.playTrack(Audio460385.this.autoPlayTrack);
                    Audio460385.this.autoPlayTrack = -1;
                    Audio460385.this.needsListRefresh = false;

                } else if (Audio460385.this.needsListRefresh) {
                    Audio460385.this.playTrack(0);
                    Audio460385.this.needsListRefresh = false;
                }
            }

            // The indicators are redrawn from the mode getters, which read the stored preferences
            // first.
            Audio460385.this.updateShuffleIcon(Audio460385.this.getShuffleMode());
            Audio460385.this.updateRepeatIcon(Audio460385.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy, so
            // null checks on it still pass after a disconnect.
            Audio460385.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once bound it selects the cache file and starts a sync
     * pass, which needs both cacheService and currentPlaylist to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio460385.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio460385.this.cacheBound = true;

            // The shared cache file is selected before the activity-specific file is passed to
            // mergeAndDeleteCache, and startCacheSync runs last, after both calls.
            Audio460385.this.cacheService.setCurrentCache("audio_cache.dat");
            Audio460385.this.cacheService.mergeAndDeleteCache("Audio460385_cache.dat");
            Audio460385.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingTask is dropped along with the binding; cacheService keeps its reference, so
            // startCacheSync can still find it non-null later.
            Audio460385.this.cacheBound = false;
            Audio460385.this.pendingTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it: starting from false, the first
            // tick hides the label and the second shows it again. How often ticks come is up to
            // BlinkController.
            if(Audio460385.this.timeCurrentView != null) {
                Audio460385.this.timeCurrentView
                    .setVisibility(Audio460385.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio460385.this.blinkVisible = !Audio460385.this.blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time label in step with playback. refreshPlayerUi posts it a
     * second after a refresh while playing, and it reposts itself every 1000 ms only while
     * isPlaying is true, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if(Audio460385.this.audioService != null) {

                if(Audio460385.this.seekBar != null) {

                    final int currentPos = Audio460385.this.audioService.getCurrentPosition();
                    // getCurrentPosition gives -1 when no position is known; the bar then receives
                    // -1, which the widget clamps to its lower bound, and the label shows 0:00.
                    // Otherwise TimeFormat turns the same value into the label text.
                    if (currentPos != -1) {
                        Audio460385.this.seekBar.setProgress(currentPos);
                        Audio460385.this.setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        Audio460385.this.seekBar.setProgress(currentPos);
                        Audio460385.this.setCurrentTimeText("0:00");
                    }

                    if (Audio460385.this.audioService.isPlaying()) {
                        // The next run is posted on the seek bar itself, so updates continue only
                        // while that view is held.
                        Audio460385.this.seekBar.postDelayed(Audio460385.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then whichever of album, artist and station
     * info are non-empty, in that order, comma-separated inside parentheses. Title Song with
     * artist Band gives Song (Band); adding album LP gives Song (LP, Band). With no title the uri
     * alone is used, and a null track leaves the details empty. The result always goes through the
     * listening_to format string.
     */
    private String describeTrack(final AudioItem track) {

        String titleWithDetails = "";

        if (track != null) {

            String title = track.title;
            if ( (title != null) && (title.length() > 0) ) {

                String infoAlbum = track.album;
                final String infoArtist = track.artist;
                final String infoShoutcast = track.shoutcastInfo;

                final boolean withAlbum = ( (infoAlbum != null) && (infoAlbum.length() > 0) );
                final boolean withArtist = ( (infoArtist != null) && (infoArtist.length() > 0) );
                final boolean withShoutcast = ( (infoShoutcast != null) && (infoShoutcast.length() > 0) );

                if ( withAlbum || withArtist || withShoutcast ) {
                    title += " (";

                    if (withAlbum) {
                        title += infoAlbum;

                        if (withArtist) {
                            title += ", " + infoArtist;
                        }
                        if (withShoutcast) {
                            title += ", " + infoShoutcast;
                        }

                    } else if (withArtist) {

                        title += infoArtist;
                        if (withShoutcast) {
                            title += ", " + infoShoutcast;
                        }

                    } else if (withShoutcast) {
                        title += infoShoutcast;
                    }

                    title += ")";
                }

                titleWithDetails = title;
                // Only titled tracks reach this step; for them the uri follows after a space when
                // the item is a URL, so Song (Band) with uri u becomes Song (Band) u.
                if ( track.isUrl() ) {
                    if ( titleWithDetails.length() > 0 ) {
                        titleWithDetails += " ";
                    }
                    titleWithDetails += track.uri;
                }
            } else {
                String filename = track.uri;
                if( (filename != null) && (filename.length() > 0) ) {
                    titleWithDetails = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleWithDetails);
    }

    /**
     * First gate for setting a sound: checks the storage write permission and, once it is held,
     * maps the request code to a RingtoneManager type and calls setTrackAsSound. Code and index
     * are kept in fields because the answer can arrive later, through the rationale dialog or
     * onRequestPermissionsResult.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {

        Audio460385.this.permissionRequestCode = requestCode;
        Audio460385.this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog; only OK leads to the system permission request, while the negative button,
            // any other button or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Audio460385.this.showConfirmDialog(Audio460385.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int btn) {

                                switch (btn) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio460385.this.permissionRequestCode = -1;
                                        Audio460385.this.pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // The stored request code is sent, so
                                        // onRequestPermissionsResult receives the group id and can
                                        // map it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio460385.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio460385.this.permissionRequestCode);
                                        break;
                                    }

                                    default: {
                                        Audio460385.this.permissionRequestCode = -1;
                                        Audio460385.this.pendingTrackIndex = -1;
                                    }
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio460385.this.permissionRequestCode = -1;
                                Audio460385.this.pendingTrackIndex = -1;
                            }
                        });

                // The dialog answers asynchronously, so the fields stay set here and are cleared
                // later by its buttons, its cancel listener or onRequestPermissionsResult.
                return;
            }

            // No rationale is needed, so permission is requested directly; the outcome comes back
            // through onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is already held, so the sound is set now. A code outside the three sound
        // groups does nothing, and the fields are cleared in either case.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                Audio460385.this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                Audio460385.this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case GROUP_ALARM_SOUND: {
                Audio460385.this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        Audio460385.this.permissionRequestCode = -1;
        Audio460385.this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis with
     * the request; onCreate passes one day, or 0 while track info is shown or fetched. The reply
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.action.LOAD", null, Audio460385.this, Audio460385_PlaylistManager.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460385_playlist.json");
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio460385.this.startService(intent);
    }

    /**
     * Fills the info dialog for item from the fetched stats. It can be reached off the UI thread,
     * so the work is posted to uiHandler; the task and pending item are cleared first so a
     * recreation after this point does not start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        Audio460385.this.infoTask = null;
        Audio460385.this.pendingItem = null;

        if (Audio460385.this.uiHandler != null) {

            Audio460385.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Removing rather than dismissing the progress dialog keeps the activity from
                    // restoring it after a recreation.
                    Audio460385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // ListenerStats.empty() is compared by reference, so only that exact object
                    // counts as having no stats.
                    if ( (info != null) && (info != ListenerStats.empty()) ) {
                        final String newLine = System.getProperty("line.separator");
                        final String station = info.getServerTitle();
                        // With a station name the title becomes the track title, a blank line and
                        // the station name; with an empty name it is the track title alone.
                        if (station.length() > 0) {
                            Audio460385.this.trackInfoTitle = item.title + newLine + newLine + info.getServerTitle();
                        } else {
                            Audio460385.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The following lines add current and
                        // unique listeners, peak, maximum and bitrate, one per line, joined with
                        // the platform line separator.
                        String onlineStatus = Audio460385.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        onlineStatus += newLine;
                        onlineStatus += Audio460385.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        onlineStatus += newLine;
                        onlineStatus += Audio460385.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        onlineStatus += newLine;
                        onlineStatus += Audio460385.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        onlineStatus += newLine;
                        onlineStatus += Audio460385.this.getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastInfo = onlineStatus;
                        Audio460385.this.trackInfoShoutcast = shoutcastInfo;
                    } else {
                        Audio460385.this.trackInfoTitle = item.title;
                        Audio460385.this.trackInfoShoutcast = shoutcastInfo;
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections; the description comes from the item itself.
                    Audio460385.this.trackInfoArtist = "";
                    Audio460385.this.trackInfoAlbum = "";
                    Audio460385.this.trackInfoYear = "";
                    Audio460385.this.trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top, and showingTrackInfo set to true
                    // lets onPrepareDialog fill the dialog.
                    Audio460385.this.trackInfoScrollY = 0;
                    Audio460385.this.showingTrackInfo = true;
                    Audio460385.this.showDialog(DIALOG_TRACK_INFO);

                    Audio460385.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running info task and its item before the info dialog is filled.
     */
    void prepareTrackInfo() {
        Audio460385.this.infoTask = null;
        Audio460385.this.pendingItem = null;
    }

    /**
     * A newly filled info dialog opens scrolled to the top.
     */
    void updateTrackInfoDialog() {
        Audio460385.this.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle indicator by mode. SEQUENTIAL and any other mode restore the shuffle
     * drawable in the muted color; SHUFFLE only switches to activeColor and keeps whatever
     * drawable is there.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) Audio460385.this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the activity's playlist, the service's
     * playlist, the indicator and the PLAYLIST_MODE preference, then shows toastMsg if it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if(Audio460385.this.currentPlaylist != null) {
            Audio460385.this.currentPlaylist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the activity's playlist immediately; switching back
            // only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                Audio460385.this.currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(Audio460385.this.audioService != null) {
            servicePlaylist = Audio460385.this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder says it differs from the
            // activity's list, or when there is no activity list to compare with.
            if(mode == Playlist.ShuffleMode.SHUFFLE &&
               (Audio460385.this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(Audio460385.this.currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        Audio460385.this.updateShuffleIcon(mode);

        // commit writes synchronously, so getShuffleMode reads the new value from the moment this
        // returns.
        final SharedPreferences prefs = Audio460385.this.getAppPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (toastMsg != null) && (toastMsg.length() > 0) ) {
            Audio460385.this.showToast(toastMsg);
        }
    }

    /**
     * Shows the repeat mode: OFF and unknown modes use the plain repeat drawable in the muted
     * color, ONE_TRACK the repeat-one drawable in activeColor, and ALL_TRACKS the plain drawable
     * in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        final ImageView repeatIndicator = (ImageView) Audio460385.this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(Audio460385.this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(Audio460385.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(Audio460385.this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(Audio460385.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the
     * REPEAT_MODE preference, in that order, then shows toastMsg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        if(Audio460385.this.audioService != null) {
            Audio460385.this.audioService.setRepeatMode(mode);
        }

        if (Audio460385.this.currentPlaylist != null) {
            Audio460385.this.currentPlaylist.repeatMode = mode;
        }

        Audio460385.this.updateRepeatIcon(mode);

        final SharedPreferences prefs = Audio460385.this.getAppPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (toastMsg != null) && (toastMsg.length() > 0) ) {
            Audio460385.this.showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button value; dismissing without
     * pressing a button goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(Audio460385.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A playing service only counts when it plays this activity's playlist, so playback started
     * from another playlist leaves the play button showing. Buttons missing from the layout are
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {

        final boolean isCurrentPlaylistPlaying = playing && isPlayingCurrentPlaylist();

        if (Audio460385.this.playButton == null) {
            Audio460385.this.playButton = (ImageButton) Audio460385.this.findViewById(R.id.play);
        }
        if (Audio460385.this.playButton != null) {
            final int visibility = (isCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);
            Audio460385.this.playButton.setVisibility(visibility);
        }

        if (Audio460385.this.pauseButton == null) {
            Audio460385.this.pauseButton = (ImageButton) Audio460385.this.findViewById(R.id.pause);
        }
        if (Audio460385.this.pauseButton != null) {
            final int visibility = (isCurrentPlaylistPlaying ? View.VISIBLE : View.GONE);
            Audio460385.this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * False for a null url, and true for any other url unless it equals the last address that
     * failed.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && !url.equals(Audio460385.this.lastBadUrl);
    }

    /**
     * Second gate, used when the app cannot write system settings: explains the need in a dialog
     * and, on OK, opens the system screen for this package. The stored code and index wait for
     * onActivityResult with request code 50, which continues into setTrackAsSoundWithPermission
     * once access is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        Audio460385.this.permissionRequestCode = requestCode;
        Audio460385.this.pendingTrackIndex = trackIndex;

        Audio460385.this.showConfirmDialog(Audio460385.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int btn) {

                        switch (btn) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio460385.this.permissionRequestCode = -1;
                                Audio460385.this.pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvebex.lagudangdutlawasoffline"));

                                Audio460385.this.startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                Audio460385.this.permissionRequestCode = -1;
                                Audio460385.this.pendingTrackIndex = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio460385.this.permissionRequestCode = -1;
                        Audio460385.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Points the audio service at the given playlist, keeping the track it is currently on
    private void syncServicePlaylist(Playlist playlist) {

        // Without a service or a playlist nothing is handed over.
        if (Audio460385.this.audioService != null && playlist != null) {

            final Playlist current = Audio460385.this.audioService.getPlaylist();
            if (current != null) {

                Playlist.isLoggingEnabled();

                // The check reads the field currentPlaylist, which both callers also pass as
                // playlist. When the contents match, the current index is left alone. Otherwise
                // the service must hold the same playlist by isSamePlaylist, or the method returns
                // without handing anything over and the service keeps its own list.
                if (!current.contentEquals(Audio460385.this.currentPlaylist)) {

                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only when the item at it is the item the
                    // service reports as current. If not, that item is looked up in the new
                    // playlist, first as an item and then by its uri; a miss leaves -1, which
                    // isValidIndex rejects.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), Audio460385.this.audioService.getCurrentItem())) {

                        final AudioItem item = Audio460385.this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's playback state before it replaces the
                // service's list.
                playlist.playbackState = Audio460385.this.audioService.getPlaybackState();
            }

            // When the service had no playlist yet, the new one is handed over without any index
            // matching.
            Audio460385.this.audioService.setPlaylist(playlist);
            Audio460385.this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if ( (msg != null) && (msg.length() > 0) ) {
            if(Audio460385.this.toast == null) {
                Audio460385.this.toast = Toast.makeText(Audio460385.this, "", Toast.LENGTH_SHORT);
            }
            if(Audio460385.this.toast != null) {
                Audio460385.this.toast.setText(msg);
                Audio460385.this.toast.show();
            }
        }
    }

    /**
     * Colors the control bar. color -1 means use the title text color of the toolbar theme's
     * swatch; if the theme attribute is missing, activeColor keeps its previous value.
     * inactiveColor is a muted form of activeColor when the theme exists and the same color
     * otherwise. Every control and label gets activeColor, while the shuffle and repeat indicators
     * get the muted color until updateShuffleIcon or updateRepeatIcon tints them by mode.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            final int theme = ThemeUtils.getResourceIdFromAttr(Audio460385.this, R.attr.toolbar_theme);
            if (theme != 0) {
                // The first swatch of the toolbar theme gives the default color
                color = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(Audio460385.this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int theme = ThemeUtils.getResourceIdFromAttr(Audio460385.this, R.attr.toolbar_theme);
        if(theme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getSwatch(Audio460385.this, theme), activeColor);
        }

        final ImageView playControlView = (ImageView) Audio460385.this.findViewById(R.id.play);
        if (playControlView != null) {
            playControlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseControlView = (ImageView) Audio460385.this.findViewById(R.id.pause);
        if (pauseControlView != null) {
            pauseControlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) Audio460385.this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView timeCurrentView = (TextView) Audio460385.this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        final ImageView prevControlView = (ImageView) Audio460385.this.findViewById(R.id.prev);
        if (prevControlView != null) {
            prevControlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextControlView = (ImageView) Audio460385.this.findViewById(R.id.next);
        if (nextControlView != null) {
            nextControlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) Audio460385.this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) Audio460385.this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(Audio460385.this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) Audio460385.this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. Any other value makes
     * getRingtoneTypeLabel throw on the error paths.
     */
    private void setTrackAsSound(int trackIndex, int type) {

        final String state = Environment.getExternalStorageState();
        // Each failure path shows a long toast and stops. Storage must be mounted, a playlist
        // present and the index valid; live streams are refused for every type, and the ringtone
        // type is refused on devices without a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (Audio460385.this.currentPlaylist != null) {

                AudioItem item = null;
                if (Audio460385.this.currentPlaylist.isValidIndex(trackIndex)) {
                    item = Audio460385.this.currentPlaylist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String toastMsg = Audio460385.this.getString(R.string.unable_to_set_live_stream, Audio460385.this.getRingtoneTypeLabel(type));
                        Toast.makeText(Audio460385.this, toastMsg, Toast.LENGTH_LONG).show();

                    } else if (!Audio460385.this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio460385.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // The work of setting the sound is handed to SetRingtoneService, which
                        // receives the item, the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(Audio460385.this, SetRingtoneService.class);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.AUDIO_FOLDER", Audio460385.this.currentPlaylist.folder);
                        intent.putExtra("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio460385.this.startService(intent);
                    }

                } else {
                    Toast.makeText(Audio460385.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio460385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            final String msg = Audio460385.this.getString(R.string.unable_to_set_no_external_storage, Audio460385.this.getRingtoneTypeLabel(type));
            Toast.makeText(Audio460385.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {

        // Finds the view on first use and caches it; when the layout has no such view the text is
        // dropped.
        if (Audio460385.this.timeTotalView == null) {
            Audio460385.this.timeTotalView = (TextView) Audio460385.this.findViewById(R.id.time_total);
        }
        if (Audio460385.this.timeTotalView != null) {
            Audio460385.this.timeTotalView.setText(text);
        }
    }

    /**
     * Starts a track: moves the activity's cursor to trackIndex, hands the playlist to the service
     * and sends it a play intent carrying the index. The item comes from the adapter, so without
     * an adapter, a row at that index or a service nothing is sent, though the cursor has already
     * moved.
     */
    private void playTrack(int trackIndex) {

        if (Audio460385.this.currentPlaylist != null) {
            Audio460385.this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) Audio460385.this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && Audio460385.this.audioService != null) {

            Audio460385.this.audioService.setPlaylist(Audio460385.this.currentPlaylist);
            Audio460385.this.audioService.startPosition = 0;
            Audio460385.this.audioService.setAutoResume(false);

            // The intent targets the service's own class with its own play action, so the command
            // reaches the same service the activity binds to.
            final Intent intent = new Intent(Audio460385.this.audioService.getPlayAction(), null, Audio460385.this, Audio460385.this.audioService.getClass());
            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", trackIndex);
            Audio460385.this.startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            Audio460385.this.trackTitleView = null;

            // When not bound, the same intent is used to bind and the method returns here;
            // onServiceConnected then refreshes the player area.
            if(!Audio460385.this.serviceBound) {
                Audio460385.this.serviceBinding = true;
                Audio460385.this.bindService(intent, Audio460385.this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            Audio460385.this.refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {

        if (Audio460385.this.timeCurrentView == null) {
            Audio460385.this.timeCurrentView = (TextView) Audio460385.this.findViewById(R.id.time_current);
        }
        if (Audio460385.this.timeCurrentView != null) {
            Audio460385.this.timeCurrentView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed word and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String act = "Audio".toLowerCase();
        return act + "_event";
    }

    /**
     * The labels only cover the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = Audio460385.this.getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = Audio460385.this.getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = Audio460385.this.getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    /**
     * statusText is updated even when no view exists, so saved state and the no_track comparisons
     * elsewhere still see the latest title.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if(Audio460385.this.trackTitleView == null) {
            Audio460385.this.trackTitleView = (TextView) Audio460385.this.findViewById(R.id.track_title);
        }
        if (Audio460385.this.trackTitleView != null) {
            Audio460385.this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. A bare playlist with the path, modes and class name is
     * published through setCurrentPlaylist before the intent is sent. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver, or
     * until onStop.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.action.EXPAND", null, Audio460385.this.getApplicationContext(), Audio460385_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(Audio460385.this);
        builder.path = "Audio460385/playlist_887814_707472_460385";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = Audio460385.this.getShuffleMode();
        builder.repeatMode = Audio460385.this.getRepeatMode();
        builder.className = Audio460385.this.getClass().getName();

        Audio460385_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460385_track_files);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460385_track_titles);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460385_track_descriptions);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460385_track_types);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460385_playlist.json");
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio460385.this.startService(intent);

        Audio460385.this.startRefreshAnimation();
    }

    /**
     * Brings the list in line with currentPlaylist: starts a cache sync pass, creates the adapter
     * on first call or swaps its playlist, and scrolls to the row saved by savePlaybackState. When
     * a service and a playlist both exist it then handles a pending autoplay.
     */
    private void refreshList() {

        Audio460385.this.startCacheSync();

        final RecyclerView recyclerView = Audio460385.this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row click listener and context-menu listener.
            final PlaylistAdapter adapter
                    = new PlaylistAdapter(
                    Audio460385.this,
                    Audio460385.this,
                    Audio460385.this,
                    Audio460385.this.currentPlaylist,
                    R.layout.audio_list_row_audio460385);
            recyclerView.setAdapter(adapter);

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(Audio460385.this.currentPlaylist);
            }
        }

        // listIndex comes from the activity's private preferences, where savePlaybackState writes
        // it; 0 when it was never saved.
        final SharedPreferences prefs = Audio460385.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (Audio460385.this.layoutManager != null) {
                Audio460385.this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (Audio460385.this.currentPlaylist != null && Audio460385.this.audioService != null) {

            // An autoplay index starts playback only when the service is stopped, or paused on a
            // different playlist; a session playing, or paused on this playlist, is left alone.
            // The index is cleared either way.
            if (Audio460385.this.autoPlayTrack >= 0) {

                final boolean playingCurrentPlaylist = Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist());
                if (Audio460385.this.audioService.isStopped() || (Audio460385.this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    Audio460385.this.playTrack(Audio460385.this.autoPlayTrack);
                }

                Audio460385.this.autoPlayTrack = -1;

            } else {

                // Without autoplay and without needsListRefresh the method ends here and
                // needsListRefresh stays as it is.
                if (!Audio460385.this.needsListRefresh) {
                    return;
                }

                final boolean playingCurrentPlaylist = Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist());
                if (Audio460385.this.audioService.isStopped() || (Audio460385.this.audioService.isPaused() && !playingCurrentPlaylist)) {
                    Audio460385.this.playTrack(0);
                }
            }

            Audio460385.this.needsListRefresh = false;
        }
    }

    /**
     * Runs one cache sync pass once the cache service is bound and a playlist exists.
     */
    private void startCacheSync() {
        // Requires a bound cache service, a playlist and no pass already running. owner is set
        // before execute because the background work reads all of its state through it.
        if (Audio460385.this.cacheService != null && Audio460385.this.currentPlaylist != null && Audio460385.this.cacheTask == null) {
            Audio460385.this.cacheTask = new CacheSyncTask();
            Audio460385.this.cacheTask.owner = this;
            Audio460385.this.cacheTask.execute();
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, apart from the
     * per-activity getPreferences file used for the scroll row and track.
     */
    private SharedPreferences getAppPrefs() {
        return Audio460385.this.getSharedPreferences("com.belvebex.lagudangdutlawasoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf either returns a constant or throws on an
     * unknown name, so the playlist and service fallbacks below are reached only when getAppPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        final SharedPreferences prefs = Audio460385.this.getAppPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {

            if(Audio460385.this.currentPlaylist != null) {
                return Audio460385.this.currentPlaylist.repeatMode;
            }
            if(Audio460385.this.audioService != null) {
                return Audio460385.this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        final SharedPreferences prefs = Audio460385.this.getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {

            if(Audio460385.this.currentPlaylist != null) {
                return Audio460385.this.currentPlaylist.shuffleMode;
            }
            if(Audio460385.this.audioService != null) {
                return Audio460385.this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION mapped to 0, plus the playlist's
     * playback state and current index when a playlist exists. It runs in onPause and before a
     * refresh, so refreshList can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (Audio460385.this.layoutManager != null) {

            int listIndex = Audio460385.this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = Audio460385.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (Audio460385.this.currentPlaylist != null) {
                        editor.putString("playerState", Audio460385.this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", Audio460385.this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists and isSamePlaylist matches it with
     * the service's playlist. The playback UI and AudioServiceReceiver use this to ignore a
     * session started from another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (Audio460385.this.audioService != null && Audio460385.this.currentPlaylist != null && Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise refreshPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        boolean startProgressLater = true;

        if (Audio460385.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(Audio460385.this.refreshMenuItem);
            startProgressLater = false;
        }

        Audio460385.this.refreshPending = startProgressLater;
    }

    /**
     * Collapses the action view when the item exists and always drops any remembered request.
     */
    private void stopRefreshAnimation() {

        if (Audio460385.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Audio460385.this.refreshMenuItem);
        }

        Audio460385.this.refreshPending = false;
    }

    /**
     * Rebuilds the player area from the service. The seek bar is looked up on each call, and
     * without it nothing changes. When the service plays this playlist, the bar is enabled and,
     * once the player is prepared, sized to the duration and set to the position, with title,
     * labels and periodic updates refreshed. Otherwise everything goes back to the idle look and
     * the rows are redrawn.
     */
    private void refreshPlayerUi() {

        Audio460385.this.seekBar = (SeekBar) Audio460385.this.findViewById(R.id.seekbar);
        if(Audio460385.this.seekBar != null) {

            if ((Audio460385.this.audioService != null) && Audio460385.this.isPlayingCurrentPlaylist()) {

                Audio460385.this.seekBar.setEnabled(true);

                final boolean prepared = Audio460385.this.audioService.isPrepared();

                if (prepared) {

                    // The bar's maximum is the duration, so progress and seekTo share units with
                    // getCurrentPosition and getDuration.
                    Audio460385.this.seekBar.setMax(Audio460385.this.audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is missing or shows no_track, so a title already set by
                    // a broadcast is kept.
                    if(Audio460385.this.trackTitleView == null || Audio460385.this.statusText == null || Audio460385.this.statusText.equals(Audio460385.this.getString(R.string.no_track))) {

                        final String text = Audio460385.this.audioService.getNowPlayingText();
                        Audio460385.this.setTrackTitle(text);
                    }

                    String text = "0:00";
                    final int currentPos = Audio460385.this.audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        Audio460385.this.seekBar.setProgress(currentPos);
                        text = TimeFormat.format(currentPos);
                    } else {
                        Audio460385.this.seekBar.setProgress(0);
                    }

                    Audio460385.this.setCurrentTimeText(text);

                    final int totalTime = Audio460385.this.audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    text = (totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    Audio460385.this.setTotalTimeText(text);

                    if (Audio460385.this.audioService.isPlaying()) {
                        Audio460385.this.seekBar.postDelayed(Audio460385.this.progressUpdater, 1000);
                    }

                } else {
                    Audio460385.this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is the one playing;
                // the label follows the drag in any case.
                Audio460385.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (Audio460385.this.audioService != null)) {

                            if (Audio460385.this.isPlayingCurrentPlaylist()) {
                                Audio460385.this.audioService.seekTo(progress);
                            }

                            Audio460385.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                Audio460385.this.updatePlayPauseButtons(Audio460385.this.audioService.isPlaying());

            } else {

                // Idle look: disabled bar at 0, play button, 0:00 on both labels, the no_track
                // title and no blinking.
                Audio460385.this.seekBar.setEnabled(false);
                Audio460385.this.seekBar.setProgress(0);

                Audio460385.this.updatePlayPauseButtons(false);
                Audio460385.this.setCurrentTimeText("0:00");
                Audio460385.this.setTotalTimeText("0:00");
                Audio460385.this.setTrackTitle(getString(R.string.no_track));
                Audio460385.this.stopBlinking();

                final RecyclerView.Adapter adapter = Audio460385.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static slot, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {

        final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.action.SAVE", null, Audio460385.this, Audio460385_PlaylistManager.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.FILENAME", "Audio460385_playlist.json");
        Audio460385_PlaylistManager.setCurrentPlaylist(Audio460385.this.currentPlaylist);
        Audio460385.this.startService(intent);
    }

    private void stopBlinking() {
        // The blink may have left the label hidden, so it is made visible after stopping.
        if(Audio460385.this.blinker != null && Audio460385.this.timeCurrentView != null) {
            Audio460385.this.blinker.stop();
            Audio460385.this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative indexes, such as NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        Audio460385.this.playTrack(trackIndex);
        getEventName();
        Audio460385.this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; every entry carries the row index as item id. Cache entries
     * appear only for cacheable non-live tracks, cancel only with a bound cache service, ringtone
     * only on devices with a phone radio. Rows that are not the service's current row get Play;
     * the current row gets play from start, pause, stop and reset position.
     */
    @Override
    public void onTrackContextMenu(final ContextMenu menu,
                                   final int trackIndex) {

        if ( (Audio460385.this.currentPlaylist != null) && Audio460385.this.currentPlaylist.isValidIndex(trackIndex)) {
            final AudioItem track = Audio460385.this.currentPlaylist.getItem(trackIndex);

            if (track != null) {

                menu.setHeaderTitle(track.title);

                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (Audio460385.this.ringtoneMenuEnabled && Audio460385.this.hasCellularRadio()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (Audio460385.this.notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (Audio460385.this.alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (Audio460385.this.shareMenuEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }

            final boolean cacheable = track != null && track.isCacheable() && !track.type.isLiveStream();
            // The outer check ensures currentPlaylist is non-null here; a row is current only when
            // the service plays this playlist and its cursor sits on that row.
            final boolean current = audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex);
            if (cacheable) menu.add(GROUP_CACHE_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
            if (cacheable) menu.add(GROUP_CACHE, trackIndex, 0, R.string.audio_context_menu_cache);
            if (cacheable && cacheService != null) menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            if (!current) menu.add(GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            if (current) menu.add(GROUP_PLAY_FROM_START, trackIndex, 0, R.string.audio_context_menu_play_from_start);
            if (current) menu.add(GROUP_CONTROL_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            if (current) menu.add(GROUP_CONTROL_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            if (current) menu.add(GROUP_CONTROL_RESET, trackIndex, 0, R.string.audio_context_menu_reset_position);
            if (cacheable) menu.add(GROUP_UNCACHE, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when the material theme is in use.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.hasTheme(Audio460385.this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The result code is not used; canWriteSettings is checked again instead, and
        // granted access resumes the stored request. Every result is also passed to the base
        // class.
        if (requestCode == 50) {
            if (Audio460385.this.canWriteSettings()) {
                if (Audio460385.this.permissionRequestCode != -1 && Audio460385.this.pendingTrackIndex != -1) {
                    Audio460385.this.setTrackAsSoundWithPermission(Audio460385.this.permissionRequestCode, Audio460385.this.pendingTrackIndex);
                }
            } else {
                Audio460385.this.permissionRequestCode = -1;
                Audio460385.this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control bar buttons by view id; an id not listed here does nothing.
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or index 0 without a playlist, with PLAYER_TYPE 0.
            if (Audio460385.this.audioService != null) {
                Audio460385.this.audioService.setPlaylist(Audio460385.this.currentPlaylist);
                Audio460385.this.audioService.startPosition = 0;

                final Intent intent = new Intent(Audio460385.this.audioService.getPlayAction(), null, Audio460385.this, Audio460385.this.audioService.getClass());
                intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", Audio460385.this.currentPlaylist != null ? Audio460385.this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                Audio460385.this.startService(intent);

                getEventName();
                Audio460385.this.getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (Audio460385.this.audioService != null) {
                Audio460385.this.startService(new Intent(Audio460385.this.audioService.getPauseAction(), null, Audio460385.this, Audio460385.this.audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (Audio460385.this.audioService != null) {
                Audio460385.this.startService(new Intent(Audio460385.this.audioService.getStopAction(), null, Audio460385.this, Audio460385.this.audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the activity's cursor moves and the rows are redrawn, without
            // starting playback; with no playlist a toast says so.
            if (Audio460385.this.isPlayingCurrentPlaylist()) {
                Audio460385.this.startService(new Intent(Audio460385.this.audioService.getPreviousAction(), null, Audio460385.this, Audio460385.this.audioService.getClass()));
                return;
            }

            if (Audio460385.this.currentPlaylist != null) {
                Audio460385.this.currentPlaylist.moveToPrevious();
                final RecyclerView.Adapter adapter = Audio460385.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(Audio460385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            if (Audio460385.this.isPlayingCurrentPlaylist()) {
                Audio460385.this.startService(new Intent(Audio460385.this.audioService.getNextAction(), null, Audio460385.this, Audio460385.this.audioService.getClass()));
                return;
            }

            if (Audio460385.this.currentPlaylist != null) {
                Audio460385.this.currentPlaylist.moveToNext(Playlist.Trigger.MANUAL);
                final RecyclerView.Adapter adapter = Audio460385.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(Audio460385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (Audio460385.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Audio460385.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            Audio460385.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (Audio460385.this.getRepeatMode()) {
                case OFF:
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index set in onTrackContextMenu; entries without one go to the
        // base class.
        final int index = item.getItemId();
        if (index == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        switch (group) {

            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch that suits the item type.
            case GROUP_TRACK_INFO: {
                if(Audio460385.this.currentPlaylist != null) {
                    final AudioItem trackItem = Audio460385.this.currentPlaylist.getItem(index);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        Audio460385.this.pendingItem = trackItem;
                        Audio460385.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case GROUP_RINGTONE: {
                if (Audio460385.this.ringtoneMenuEnabled) {
                    if (Audio460385.this.canWriteSettings()) {
                        // Group ids double as permission request codes. They come back in
                        // setTrackAsSoundWithPermission, onRequestPermissionsResult and
                        // onActivityResult, which map them to RingtoneManager types.
                        Audio460385.this.setTrackAsSoundWithPermission(GROUP_RINGTONE, index);
                    } else {
                        Audio460385.this.requestWriteSettingsPermission(GROUP_RINGTONE, index);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                if (Audio460385.this.notificationMenuEnabled) {
                    if (Audio460385.this.canWriteSettings()) {
                        Audio460385.this.setTrackAsSoundWithPermission(GROUP_NOTIFICATION_SOUND, index);
                    } else {
                        Audio460385.this.requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }

            case GROUP_ALARM_SOUND: {
                if (Audio460385.this.alarmMenuEnabled) {
                    if (Audio460385.this.canWriteSettings()) {
                        Audio460385.this.setTrackAsSoundWithPermission(GROUP_ALARM_SOUND, index);
                    } else {
                        Audio460385.this.requestWriteSettingsPermission(GROUP_ALARM_SOUND, index);
                    }
                }
                break;
            }

            // Shares the row as plain text built by describeTrack, with the app name as fallback
            // text.
            case GROUP_SHARE: {
                if (Audio460385.this.shareMenuEnabled) {

                    Intent intent = null;

                    if (Audio460385.this.currentPlaylist != null) {

                        final AudioItem selectedItem = Audio460385.this.currentPlaylist.getItem(index);
                        if (selectedItem != null) {

                            String message = Audio460385.this.describeTrack(selectedItem);

                            if(message.length() == 0) {
                                message = Audio460385.this.getString(R.string.listening_to, AppInfo.getName(Audio460385.this, Audio460385.this.defaultNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(Audio460385.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(Audio460385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        Audio460385.this.startActivity(intent);
                    }
                }
                break;
            }

            case GROUP_CACHE_AND_PLAY: {
                if (Audio460385.this.currentPlaylist != null) {
                    final AudioItem trackItem = Audio460385.this.currentPlaylist.getItem(index);
                    // Downloads the row and plays it when the download finishes. The play intent
                    // carries what playback needs on its own: index, player type, playlist id,
                    // manager prefix, the title when set, and a PendingIntent that loads the saved
                    // playlist file.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodeGenerator;
                        // the platform matches PendingIntents without looking at extras, so
                        // intents that differ only in extras would otherwise share one
                        // PendingIntent.
                        final int requestCode = RequestCodeGenerator.next();
                        final Playlist playlist = Audio460385.this.currentPlaylist;
                        final String title = trackItem.title;

                        // Intent that starts playback once the download has finished
                        final Intent playIntent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.PLAY", null, Audio460385.this, AudioService.class);
                        playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio460385_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TITLE", title);
                        }

                        // createLoadIntent builds the load request for the saved playlist file,
                        // wrapped in a PendingIntent so it can be fired later.
                        final Intent loadIntent = Audio460385_PlaylistManager.createLoadIntent(Audio460385.this, "Audio460385_playlist.json");
                        playIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio460385.this, RequestCodeGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingPlay = PendingIntent.getService(Audio460385.this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(Audio460385.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the call directly; otherwise a DOWNLOAD
                        // intent with autoplay on carries the same PendingIntent.
                        if (Audio460385.this.cacheService != null) {
                            Audio460385.this.cacheService.downloadAudio(trackItem.uri, false, true, pendingPlay);
                        } else {
                            final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null, Audio460385.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT", pendingPlay);
                            Audio460385.this.startService(intent);
                        }

                        getEventName();
                        Audio460385.this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Plain download: the same two routes as above, with autoplay off and no play intent.
            case GROUP_CACHE: {
                if(Audio460385.this.currentPlaylist != null) {
                    final AudioItem trackItem = Audio460385.this.currentPlaylist.getItem(index);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {

                        if(Audio460385.this.cacheService != null) {

                            Audio460385.this.cacheService.download(trackItem.uri);

                        } else {

                            final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD", null, Audio460385.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
                            Audio460385.this.startService(intent);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD: {

                // Cancelling needs a bound cache service. There is no intent fallback.
                if (Audio460385.this.currentPlaylist != null && Audio460385.this.cacheService != null) {

                    final AudioItem trackItem = Audio460385.this.currentPlaylist.getItem(index);
                    if (trackItem != null) {
                        Audio460385.this.cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            case GROUP_PLAY:
            case GROUP_PLAY_FROM_START: {
                // Play from the beginning: a paused current row would otherwise resume.
                if (group == GROUP_PLAY_FROM_START && Audio460385.this.audioService != null) Audio460385.this.audioService.seekTo(0);
                Audio460385.this.playTrack(index);
                getEventName();
                Audio460385.this.getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the service's current row of this playlist; the start
            // position is reset and auto resume turned off before the command is sent.
            case GROUP_CONTROL_PAUSE: {
                if (Audio460385.this.audioService != null && Audio460385.this.currentPlaylist != null
                        && Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist())
                        && Audio460385.this.currentPlaylist.isCurrentIndex(index)) {

                    Audio460385.this.audioService.startPosition = 0;
                    Audio460385.this.audioService.setAutoResume(false);

                    final Intent intent = new Intent(Audio460385.this.audioService.getPauseAction(), null, Audio460385.this, Audio460385.this.audioService.getClass());
                    Audio460385.this.startService(intent);
                }
                break;
            }

            case GROUP_CONTROL_STOP: {
                if (Audio460385.this.audioService != null && Audio460385.this.currentPlaylist != null
                        && Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist())
                        && Audio460385.this.currentPlaylist.isCurrentIndex(index)) {

                    Audio460385.this.audioService.startPosition = 0;
                    Audio460385.this.audioService.setAutoResume(false);

                    final Intent intent = new Intent(Audio460385.this.audioService.getStopAction(), null, Audio460385.this, Audio460385.this.audioService.getClass());
                    Audio460385.this.startService(intent);
                }
                break;
            }

            // Reset position: on the service's current row it seeks to 0 and, with a bound cache
            // service, clears the stored progress; on other rows only the stored progress is
            // cleared, which needs the bound cache service. Rows are redrawn only when something
            // changed.
            case GROUP_CONTROL_RESET: {
                if (Audio460385.this.audioService != null && Audio460385.this.currentPlaylist != null) {

                    boolean updated = false;

                    if (Audio460385.this.currentPlaylist.isSamePlaylist(Audio460385.this.audioService.getPlaylist())
                            && Audio460385.this.currentPlaylist.isCurrentIndex(index)) {

                        Audio460385.this.audioService.startPosition = 0;
                        Audio460385.this.audioService.setAutoResume(false);
                        Audio460385.this.audioService.seekTo(0);

                        if (Audio460385.this.cacheService != null) {
                            Audio460385.this.cacheService.setItemProgress(Audio460385.this.currentPlaylist.getItemUri(index), 0);
                        }
                        updated = true;

                    } else if (Audio460385.this.cacheService != null) {
                        Audio460385.this.cacheService.setItemProgress(Audio460385.this.currentPlaylist.getItemUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = Audio460385.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's download directly through the bound service, otherwise through a
            // DELETE intent.
            case GROUP_UNCACHE: {

                if (Audio460385.this.currentPlaylist != null) {

                    final AudioItem trackItem = Audio460385.this.currentPlaylist.getItem(index);
                    if (trackItem != null) {

                        if (Audio460385.this.cacheService != null) {

                            Audio460385.this.cacheService.deleteCache(trackItem.uri);

                        } else {

                            final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE", null, Audio460385.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", trackItem.uri);
                            Audio460385.this.startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls, list, saved state, the launch intent, then
     * the playlist source, ad and colors. The playlist comes by one of three routes: a load
     * request to the manager when the tracks are expandable, a list built from resource arrays at
     * once otherwise, or, while the manager is already loading, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Audio460385.this.broadcastManager = LocalBroadcastManager.getInstance(this);

        Audio460385.this.setToolbarTitle(R.string.Audio460385_activity_title);

        // The control bar lives in a ViewStub filled with the music_controls layout; with NO_ID
        // the inflated view keeps the id from its own layout.
        final ViewStub musicControlsStub = (ViewStub) Audio460385.this.findViewById(R.id.music_controls);
        if( musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            if( musicControlsView == null ) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        {
            // Each control is wired to onClick when the layout has it.
            if(Audio460385.this.playButton == null) {
                Audio460385.this.playButton = (ImageButton) Audio460385.this.findViewById(R.id.play);
            }
            if(Audio460385.this.playButton != null) {
                Audio460385.this.playButton.setOnClickListener(Audio460385.this);
            }
        }
        {
            if(Audio460385.this.pauseButton == null) {
                Audio460385.this.pauseButton = (ImageButton) Audio460385.this.findViewById(R.id.pause);
            }
            if(Audio460385.this.pauseButton != null) {
                Audio460385.this.pauseButton.setOnClickListener(Audio460385.this);
            }
        }
        {
            final ImageButton prevButton = (ImageButton) Audio460385.this.findViewById(R.id.prev);
            if(prevButton != null) {
                prevButton.setOnClickListener(Audio460385.this);
            }
        }
        {
            final ImageButton nextButton = (ImageButton) Audio460385.this.findViewById(R.id.next);
            if(nextButton != null) {
                nextButton.setOnClickListener(Audio460385.this);
            }
        }
        {
            final ImageButton shuffleButton = (ImageButton) Audio460385.this.findViewById(R.id.indicator_shuffle);
            if(shuffleButton != null) {
                shuffleButton.setOnClickListener(Audio460385.this);
            }
        }
        {
            final ImageButton repeatButton = (ImageButton) Audio460385.this.findViewById(R.id.indicator_repeat);
            if(repeatButton != null) {
                repeatButton.setOnClickListener(Audio460385.this);
            }
        }

        // The list is set up before state restore and before any path that calls refreshList,
        // which needs recyclerView and layoutManager.
        Audio460385.this.recyclerView = (RecyclerView) Audio460385.this.findViewById(R.id.recycler);
        Audio460385.this.recyclerView.setHasFixedSize(true);
        Audio460385.this.layoutManager = new LinearLayoutManager(this);
        Audio460385.this.recyclerView.setLayoutManager(Audio460385.this.layoutManager);

        if(Audio460385.this.defaultNameResId == -1) {
            Audio460385.this.defaultNameResId = AppInfo.getNameResId(Audio460385.this);
        }

        // The local showTrackInfo becomes true when the dialog was open or a fetch was in
        // progress; either one lifts the one-day reload limit below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {

            Audio460385.this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = Audio460385.this.showingTrackInfo;
            Audio460385.this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a fetch was running at save time; the restored progress
            // dialog goes through onPrepareDialog, which starts it again.
            Audio460385.this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(Audio460385.this.pendingItem != null) {
                showTrackInfo = true;
            }

            Audio460385.this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            Audio460385.this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            Audio460385.this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            Audio460385.this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            Audio460385.this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            Audio460385.this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            Audio460385.this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            Audio460385.this.statusText = savedInstanceState.getString("StatusText");
            if(Audio460385.this.statusText != null) {
                Audio460385.this.setTrackTitle(Audio460385.this.statusText);
            }

            // The refresh and menu flags are restored so onCreateOptionsMenu rebuilds the same
            // menu and animation.
            Audio460385.this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            Audio460385.this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            Audio460385.this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if(intent != null) {

            // -1 when the intent carries no autoplay index.
            Audio460385.this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        Audio460385.this.needsListRefresh = false;

        // With no load in progress, the playlist route is chosen here.
        if(!Audio460385_PlaylistManager.isLoading(Audio460385.this)) {

            Audio460385.this.playlistExpandable
                = Playlist.isExpandable(Audio460385.this,
                             R.array.Audio460385_track_types,
                             R.array.Audio460385_track_files);

            if(Audio460385.this.playlistExpandable) {

                Audio460385.this.needRefreshAction = true;

                // Don't reload playlist more than once a day, unless track info is being
                // shown or fetched
                final long timeIntervalBetweenDownloads = ((!Audio460385.this.showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
                Audio460385.this.loadPlaylist(timeIntervalBetweenDownloads);

            } else {

                // Non-expandable tracks become a playlist straight from the four resource arrays,
                // with modes from preferences, and the list is filled at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio460385/playlist_887814_707472_460385";
                final Playlist.Builder tracksBuilder = builder
                .addTracks(Audio460385.this,
                   R.array.Audio460385_track_files,
                   R.array.Audio460385_track_titles,
                   R.array.Audio460385_track_descriptions,
                   R.array.Audio460385_track_types);

                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = Audio460385.this.getShuffleMode();
                tracksBuilder.repeatMode = Audio460385.this.getRepeatMode();
                tracksBuilder.className = Audio460385.this.getClass().getName();

                Audio460385.this.currentPlaylist = tracksBuilder.build();
                Audio460385.this.refreshList();
            }
        } else {

            // A manager load is already running and its broadcast will deliver the playlist. On a
            // fresh start the flags are derived here; after recreation they came from the saved
            // state.
            if(savedInstanceState == null) {
                Audio460385.this.playlistExpandable
                    = Playlist.isExpandable(Audio460385.this,
                                 R.array.Audio460385_track_types,
                                 R.array.Audio460385_track_files);
                Audio460385.this.needRefreshAction = Audio460385.this.playlistExpandable;
            }

            // If the manager is expanding, the refresh animation shows until its broadcast
            // arrives.
            if(Audio460385_PlaylistManager.isExpanding(Audio460385.this)) {
                Audio460385.this.startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        Audio460385.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            final LinearLayout adLayout = (LinearLayout) Audio460385.this.findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(Audio460385.this, adLayout);
        }

        final Display display = ((WindowManager) Audio460385.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            Audio460385.this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme; onToolbarSwatchReady
        // applies the swatch color later.
        Audio460385.this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {

            // The info dialog's view is kept in trackInfoView, where onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. OK or cancel marks the dialog closed
            // so it is not restored.
            case DIALOG_TRACK_INFO: {

                final LayoutInflater factory = LayoutInflater.from(this);
                Audio460385.this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(Audio460385.this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        Audio460385.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio460385.this.showingTrackInfo = false;
                    }
                })
                .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress while a fetch runs; cancelling aborts the fetch, forgets
                // the item and removes the dialog so it is not restored.
                ProgressDialog progress = new ProgressDialog(Audio460385.this);
                progress.setMessage(Audio460385.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            Audio460385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share is pinned to the action bar when enabled and removed otherwise. The refresh item
        // is kept only when needRefreshAction is set, and an animation requested earlier starts
        // now that the item exists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(Audio460385.this.shareButtonEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set an icon in the ActionBar
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(Audio460385.this.needRefreshAction) {
            Audio460385.this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(Audio460385.this.refreshPending) {
                Audio460385.this.startRefreshAnimation();
            }
        } else {
            Audio460385.this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio460385.this, (LinearLayout) Audio460385.this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the player service was already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {

        if (Audio460385.this.infoTask != null) {
            Audio460385.this.infoTask.cancel(true);
            Audio460385.this.infoTask = null;
        }
        Audio460385.this.pendingItem = null;

        Audio460385.this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled marks items consumed here; every other item goes to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the service's current row only when this playlist is the one playing
                // and its index is valid.
                if (Audio460385.this.isPlayingCurrentPlaylist() && Audio460385.this.currentPlaylist.isValidIndex(Audio460385.this.currentPlaylist.getCurrentIndex())) {
                    Audio460385.this.layoutManager.scrollToPosition(Audio460385.this.currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio460385.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved first so refreshList can return to it once the expanded
                // playlist arrives.
                Audio460385.this.savePlaybackState();
                Audio460385.this.expandPlaylist();
                getEventName();
                Audio460385.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat items are handled only when a playlist exists.
                if (Audio460385.this.currentPlaylist != null) {
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (Audio460385.this.currentPlaylist != null) {
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (Audio460385.this.currentPlaylist != null) {
                    Audio460385.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {

                // Share text: while the service is prepared, its now-playing text (unless empty or
                // no_track) plus the uri of URL items, so Song on URL item u gives the
                // listening_to text for Song followed by a space and u. Otherwise the playlist's
                // current item is described. An empty result falls back to the app name.
                String message = "";
                if (Audio460385.this.audioService != null && Audio460385.this.audioService.isPrepared()) {

                    final String nowPlaying = Audio460385.this.audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)) ) {
                        message = Audio460385.this.getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem current = Audio460385.this.audioService.getCurrentItem();
                    if ( (current != null ) && current.isUrl() ) {

                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }

                } else if ( (Audio460385.this.currentPlaylist != null) && (Audio460385.this.currentPlaylist.getCurrentIndex() != -1) ) {
                    message = Audio460385.this.describeTrack(Audio460385.this.currentPlaylist.getCurrentItem());
                }

                if(message.length() == 0) {
                    message = Audio460385.this.getString(R.string.listening_to, AppInfo.getName(Audio460385.this, Audio460385.this.defaultNameResId));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                Audio460385.this.startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Audio460385.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Audio460385.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if(Audio460385.this.audioService != null) {
                    final Intent intent = new Intent(Audio460385.this.audioService.getStopAction(), null, Audio460385.this, Audio460385.this.audioService.getClass());
                    Audio460385.this.startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The scroll row, playback state and track are saved each time the activity leaves the
        // foreground.
        super.onPause();

        Audio460385.this.savePlaybackState();
        Audio460385.this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Fills the managed dialogs each time they are shown, including when they are restored
        // after recreation.
        super.onPrepareDialog(id, dlg);

        switch (id) {

            case DIALOG_TRACK_INFO: {

                // The dialog is filled only while showingTrackInfo is set. Each section, artist,
                // album, year, station stats and description, shows its heading, divider and text
                // only when the string is non-empty; the title falls back to track_has_no_title.
                if (Audio460385.this.showingTrackInfo && (Audio460385.this.trackInfoView != null)) {

                    TextView trackDetailTitle = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.title_text);
                    if(trackDetailTitle != null) {
                        trackDetailTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                                                                     : getString(R.string.track_has_no_title));
                    }

                    View header = Audio460385.this.trackInfoView.findViewById(R.id.artist_heading);
                    View divider = Audio460385.this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.artist_text);
                    if (Audio460385.this.trackInfoArtist != null && Audio460385.this.trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio460385.this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = Audio460385.this.trackInfoView.findViewById(R.id.album_heading);
                    divider = Audio460385.this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.album_text);
                    if (Audio460385.this.trackInfoAlbum != null && Audio460385.this.trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio460385.this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = Audio460385.this.trackInfoView.findViewById(R.id.year_heading);
                    divider = Audio460385.this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.year_text);
                    if (Audio460385.this.trackInfoYear != null && Audio460385.this.trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio460385.this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = Audio460385.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = Audio460385.this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (Audio460385.this.trackInfoShoutcast != null && Audio460385.this.trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio460385.this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = Audio460385.this.trackInfoView.findViewById(R.id.description_heading);
                    divider = Audio460385.this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) Audio460385.this.trackInfoView.findViewById(R.id.description_text);
                    if (Audio460385.this.trackInfoDescription != null && Audio460385.this.trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio460385.this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, once the new text has
                            // been laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) Audio460385.this.trackInfoView.findViewById(R.id.scrollview);
                            if( scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio460385.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {

                // Starts the fetch that suits the item: stream stats for live streams, an asset
                // task for bundled files, and an HTTP fetch otherwise. Each route keeps its task
                // in infoTask so the progress dialog and onDestroy can cancel it, and results come
                // back through the listener given to the task.
                final AudioItem item = Audio460385.this.pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A stream whose info request already failed gets empty stats
                        if (Audio460385.this.isDifferentFromLastBad(item.uri)) {
                            // lastBadUrl holds the url of the last request that failed to
                            // connect. A live stream whose uri equals it skips the network request
                            // and goes straight to empty stats. Only one failed address is
                            // remembered.
                            final StreamInfoTask task = new StreamInfoTask(new Audio460385_StreamInfoListener(this, item));
                            Audio460385.this.infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        Audio460385.this.showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    if (item.isAsset()) {

                        final AssetInfoTask task = new AssetInfoTask(new Audio460385_TrackInfoListener(this, item));
                        Audio460385.this.infoTask = task;

                        try {

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder f and uri a.mp3 open f/a.mp3.
                            String from = item.uri;

                            final String path = Audio460385.this.currentPlaylist.folder;
                            if ( (path != null) && !"".equals(path)) {
                                from = path + "/" + from;
                            }

                            final AssetFileDescriptor afd = Audio460385.this.getAssets().openFd(from);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException exc) {

                            // When the asset cannot be opened, the fetch state is cleared and
                            // ShowTrackInfoRunnable is posted for the item.
                            exc.printStackTrace();

                            Audio460385.this.infoTask = null;
                            Audio460385.this.pendingItem = null;

                            if (Audio460385.this.uiHandler != null) {
                                Audio460385.this.uiHandler.post(new Audio460385_ShowTrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }

                    final HttpInfoTask httpTask = new HttpInfoTask(new Audio460385_TrackInfoListener(this, item));

                    Audio460385.this.infoTask = httpTask;

                    httpTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, TrackInfoErrorRunnable is posted instead.
                if (Audio460385.this.uiHandler != null) {
                    Audio460385.this.uiHandler.post(new Audio460385_TrackInfoErrorRunnable(this));
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat falls back
     * to the off entry for OFF or unknown modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            final SubMenu sub = item.getSubMenu();
            if(sub != null) {
                int id
                    = (Audio460385.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                       ? R.id.shuffle_mode_off
                       : R.id.shuffle_mode_on);
                item = sub.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null) {
            final SubMenu sub = item.getSubMenu();
            if(sub != null) {

                final Playlist.RepeatMode mode = Audio460385.this.getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                item = sub.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Maps the group id back to a sound type. Only a granted first result sets the sound,
        // using the stored index; codes outside the three groups go to the base class. Both fields
        // are cleared for every code.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Audio460385.this.setTrackAsSound(Audio460385.this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Audio460385.this.setTrackAsSound(Audio460385.this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Audio460385.this.setTrackAsSound(Audio460385.this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        Audio460385.this.permissionRequestCode = -1;
        Audio460385.this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the ad state is reset and the manager's status decides the
        // rest: EXPANDED runs the expansion again, SAVED reloads the file with a one-day limit,
        // and other statuses change nothing.
        super.onRestart();

        if (Audio460385.this.playlistExpandable) {
            AdManager.resetState();

            final PlaylistStatus status = Audio460385_PlaylistManager.getStatus(Audio460385.this);
            if (status == PlaylistStatus.EXPANDED) {
                Audio460385.this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                Audio460385.this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is set here and cleared again in onPause.
        Audio460385.this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; onCreate reads it back under
        // GettingTrackInfo.
        if(Audio460385.this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", Audio460385.this.pendingItem);
        }

        outState.putString("LastBad7Html", Audio460385.this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", Audio460385.this.showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise the key is absent
        // and onCreate reads 0.
        if(Audio460385.this.showingTrackInfo && (Audio460385.this.trackInfoView != null)) {
            final View scrollView = Audio460385.this.trackInfoView.findViewById(R.id.scrollview);
            if( (scrollView != null)) {
                Audio460385.this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", Audio460385.this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", Audio460385.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio460385.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio460385.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio460385.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio460385.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio460385.this.trackInfoDescription);

        // The refresh and playlist flags and the title text are saved so onCreate can rebuild the
        // same screen.
        outState.putBoolean("StartProgressWhenActionReady", Audio460385.this.refreshPending);
        outState.putBoolean("NeedRefreshAction", Audio460385.this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", Audio460385.this.playlistExpandable);

        outState.putString("StatusText", Audio460385.this.statusText);
    }

    @Override
    protected void onStart() {
        // Starting the cache service before binding keeps it running after onStop unbinds, since a
        // started service is not destroyed when its last client unbinds.
        super.onStart();
        Audio460385.this.startService(new Intent("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        Audio460385.this.bindService(new Intent(this, AudioCacheService.class), Audio460385.this.cacheConnection, Context.BIND_AUTO_CREATE);

        // The player type is read from preferences on every start.
        Audio460385.this.playerType = PodcastPreferences.getPlayerType(Audio460385.this);

        // Bind to the player service unless it is already bound or being bound
        if (!Audio460385.this.serviceBound && !serviceBinding) {
            Audio460385.this.serviceBinding = true;
            final Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.START", null, Audio460385.this, AudioService.class);
            intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);
            Audio460385.this.bindService(intent, Audio460385.this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (Audio460385.this.audioReceiver == null) {

            // Player broadcasts: state, now-playing text, position, track change and error.
            final IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio460385.this.audioReceiver = Audio460385.this.new AudioServiceReceiver();
            if(Audio460385.this.audioReceiver != null) {
                Audio460385.this.broadcastManager.registerReceiver(Audio460385.this.audioReceiver, filter);
            }
        }

        if (Audio460385.this.ringtoneReceiver == null) {

            // Broadcasts from SetRingtoneService about the outcome of a set request.
            final IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio460385.this.ringtoneReceiver = Audio460385.this.new SetRingtoneReceiver();
            if (Audio460385.this.ringtoneReceiver != null) {
                Audio460385.this.broadcastManager.registerReceiver(Audio460385.this.ringtoneReceiver, filter);
            }
        }

        if (Audio460385.this.playlistReceiver == null) {
            // Playlist manager replies: loaded, not loaded, saved, expanded and error.
            final IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio460385.this.playlistReceiver = Audio460385.this.new PlaylistManagerReceiver();
            if (Audio460385.this.playlistReceiver != null) {
                Audio460385.this.broadcastManager.registerReceiver(Audio460385.this.playlistReceiver, filter);
            }
        }

        // The player area is refreshed now with whatever service reference the activity still
        // holds; onServiceConnected refreshes it again once binding completes.
        Audio460385.this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are written to their file on every stop, unless the manager is
        // already saving or expanding.
        if (Audio460385.this.playlistExpandable && !Audio460385_PlaylistManager.isSavingOrExpanding(Audio460385.this)) {
            Audio460385.this.savePlaylist();
        }

        // The sync pass is cancelled and cleared before the cache binding goes away, so the next
        // onStart can start a fresh one.
        if(Audio460385.this.cacheTask != null) {
            Audio460385.this.cacheTask.cancel(true);
            Audio460385.this.cacheTask = null;
        }
        // The cache connection is unbound on every stop, matching the bind made on every onStart.
        Audio460385.this.unbindService(Audio460385.this.cacheConnection);

        // The player connection is unbound when bound or still binding, then both flags clear so
        // the next onStart binds afresh.
        if (Audio460385.this.serviceBound || serviceBinding) {
            Audio460385.this.unbindService(Audio460385.this.playerConnection);
            Audio460385.this.serviceBound = false;
            serviceBinding = false;
        }

        if(Audio460385.this.audioReceiver != null) {
            Audio460385.this.broadcastManager.unregisterReceiver(Audio460385.this.audioReceiver);
            Audio460385.this.audioReceiver = null;
        }

        if(Audio460385.this.ringtoneReceiver != null) {
            Audio460385.this.broadcastManager.unregisterReceiver(Audio460385.this.ringtoneReceiver);
            Audio460385.this.ringtoneReceiver = null;
        }

        if(Audio460385.this.playlistReceiver != null) {
            Audio460385.this.broadcastManager.unregisterReceiver(Audio460385.this.playlistReceiver);
            Audio460385.this.playlistReceiver = null;
        }

        // Cached views are dropped and any refresh animation stopped; stopRefreshAnimation also
        // clears refreshPending, so onCreateOptionsMenu does not restart it.
        Audio460385.this.trackTitleView = null;
        Audio460385.this.seekBar = null;

        Audio460385.this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the control bar background alone; the content color always goes
     * to applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if(toolbarColor != -1) {
            Audio460385.this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) Audio460385.this.findViewById(R.id.music_controls);
            if( musicControls != null ) {
                musicControls.setBackgroundColor(Audio460385.this.toolbarColor);
            }
        }
        Audio460385.this.applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.belvebex.lagudangdutlawasoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvebex.lagudangdutlawasoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listener for receiving events from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // startNewPlaylist is decided before currentPlaylist is replaced, so it compares the
            // service's list with the old one: true when the service has no list or plays this
            // same playlist.
            if("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                final boolean startNewPlaylist = ( (Audio460385.this.audioService != null) && ( (Audio460385.this.audioService.getPlaylist() == null) || Audio460385.this.audioService.getPlaylist().isSamePlaylist(Audio460385.this.currentPlaylist) ) );

                // The stored modes are read before the swap and written onto the loaded playlist,
                // so the preferences override the modes the loaded playlist came with.
                Playlist.RepeatMode restoredRepeatMode = Audio460385.this.getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = Audio460385.this.getShuffleMode();

                final Playlist newPlaylist = Audio460385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    Audio460385.this.currentPlaylist = newPlaylist;
                    Audio460385.this.currentPlaylist.repeatMode = restoredRepeatMode;
                    Audio460385.this.currentPlaylist.shuffleMode = restoredShuffleMode;

                    // The steps run in this order: syncServicePlaylist lines the index up with the
                    // service, refreshList shows the rows and may autoplay, savePlaylist writes
                    // the result back, and only then does the service receive the new list when
                    // startNewPlaylist is true.
                    Audio460385.this.syncServicePlaylist(Audio460385.this.currentPlaylist);

                    Audio460385.this.refreshList();

                    Audio460385.this.updateShuffleIcon(Audio460385.this.getShuffleMode());
                    Audio460385.this.updateRepeatIcon(Audio460385.this.getRepeatMode());

                    Audio460385.this.savePlaylist();

                    if(startNewPlaylist) {
                        Audio460385.this.audioService.setPlaylist(Audio460385.this.currentPlaylist);
                        Audio460385.this.audioService.startPosition = 0;
                    }

                    Audio460385.this.refreshPlayerUi();

                    // A session paused on this playlist starts the blinking label, as
                    // onServiceConnected does.
                    if ( (Audio460385.this.audioService != null) && Audio460385.this.isPlayingCurrentPlaylist() &&
                            (Audio460385.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {

                        if(Audio460385.this.blinker != null) {
                            Audio460385.this.blinker.start();
                        }
                    }
                }

            } else if("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio460385.this.expandPlaylist();

            } else if("com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED but without saving or blinking; the refresh
                // animation stops even when no playlist arrived.
                final boolean startNewPlaylist = ( (Audio460385.this.audioService != null) && ( (Audio460385.this.audioService.getPlaylist() == null) || Audio460385.this.audioService.getPlaylist().isSamePlaylist(Audio460385.this.currentPlaylist) ) );

                Playlist.RepeatMode restoredRepeatMode = Audio460385.this.getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = Audio460385.this.getShuffleMode();

                final Playlist newPlaylist = Audio460385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    Audio460385.this.currentPlaylist = newPlaylist;
                    Audio460385.this.currentPlaylist.repeatMode = restoredRepeatMode;
                    Audio460385.this.currentPlaylist.shuffleMode = restoredShuffleMode;

                    Audio460385.this.syncServicePlaylist(Audio460385.this.currentPlaylist);

                    Audio460385.this.refreshList();

                    Audio460385.this.updateShuffleIcon(Audio460385.this.getShuffleMode());
                    Audio460385.this.updateRepeatIcon(Audio460385.this.getRepeatMode());

                    if(startNewPlaylist) {
                        Audio460385.this.audioService.setPlaylist(Audio460385.this.currentPlaylist);
                        Audio460385.this.audioService.startPosition = 0;
                    }
                }

                Audio460385.this.stopRefreshAnimation();

            } else if(!"com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.Audio460385.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING stops the refresh animation; load and save errors are left
                // alone here. valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio460385.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // session never changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belvebex.lagudangdutlawasoffline.broadcast.STATE_CHANGED".equals(action)) {

                final String name = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.STATE");
                intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no known state.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state) {

                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the position to 0:00.
                    case Preparing: {

                        if(Audio460385.this.audioService != null) {

                            final String title = Audio460385.this.audioService.getNowPlayingText();
                            Audio460385.this.setTrackTitle(title);
                        }

                        Audio460385.this.updatePlayPauseButtons(true);
                        Audio460385.this.stopBlinking();

                        if(Audio460385.this.seekBar != null) {
                            Audio460385.this.seekBar.setProgress(0);
                        }

                        Audio460385.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the bar and label, shows play and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {

                        if(Audio460385.this.seekBar == null) {
                            Audio460385.this.seekBar = (SeekBar) Audio460385.this.findViewById(R.id.seekbar);
                        }
                        if(Audio460385.this.seekBar != null) {
                            Audio460385.this.seekBar.setProgress(0);
                        }

                        Audio460385.this.setCurrentTimeText("0:00");
                        Audio460385.this.updatePlayPauseButtons(false);
                        Audio460385.this.stopBlinking();

                        if(Audio460385.this.statusText != null && !Audio460385.this.statusText.equals(Audio460385.this.getString(R.string.no_track))) {
                            Audio460385.this.setTrackTitle("");
                        }

                        break;
                    }

                    // Playing runs a full refresh, which also restarts the periodic position
                    // updates.
                    case Playing: {

                        Audio460385.this.refreshPlayerUi();

                        Audio460385.this.updatePlayPauseButtons(true);
                        Audio460385.this.stopBlinking();
                        break;
                    }

                    // Paused shows play and makes the time label blink.
                    case Paused: {
                        Audio460385.this.updatePlayPauseButtons(false);

                        if(Audio460385.this.blinker != null) {
                            Audio460385.this.blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast so the list reflects the new state.
                final RecyclerView.Adapter adapter = Audio460385.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates apply only while the seek bar is known; the value feeds both
                // the bar and the label.
                if (Audio460385.this.seekBar != null) {
                    final int pos = intent.getIntExtra("com.belvebex.lagudangdutlawasoffline.extra.SEEK_POSITION", 0);

                    Audio460385.this.seekBar.setProgress(pos);

                    Audio460385.this.setCurrentTimeText(TimeFormat.format(pos));
                }

            } else if ("com.belvebex.lagudangdutlawasoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // yields a blank title unless the title already reads no_track: a stopped player
                // announcing Song blanks a title showing Song but replaces a no_track title with
                // Song.
                String text = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = Audio460385.this.getString(R.string.no_track);
                } else if(Audio460385.this.audioService != null && Audio460385.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(Audio460385.this.statusText != null && !Audio460385.this.statusText.equals(Audio460385.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                Audio460385.this.setTrackTitle(text);

            } else if (!"com.belvebex.lagudangdutlawasoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvebex.lagudangdutlawasoffline.broadcast.ERROR".equals(action)) {
                // Error messages from the player are shown in the title line.
                final String error = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio460385.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist track in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; every playlist, service and view access in the
         * task goes through it.
         */
        Audio460385 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            // updated records whether any cache record changed, so onPostExecute knows to redraw.
            boolean updated = false;

            if ((owner.currentPlaylist != null) && (owner.cacheService != null)) {

                // Network state is read once per pass, not per row.
                final boolean networkAvailable = NetworkChecker.isAvailable();
                final boolean networkConnected = NetworkChecker.isConnected();

                if (owner.audioService != null) {

                    // When the service plays this playlist, its current item marks the row being
                    // played; otherwise every row is compared against AudioItem.none().
                    final boolean playingCurrentPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = (playingCurrentPlaylist ? owner.audioService.getCurrentItem()
                                                                    : AudioItem.none());

                    int size = owner.currentPlaylist.size();
                    // The loop stops early once cancel is called, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {

                            String from = item.uri;
                            final boolean atCurrentTrack = item.matches(currentTrack);

                            // Only rows that already have a cache record are reconciled here.
                            if (owner.cacheService.isCached(from)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(from);

                                if (cacheItem.cached) {

                                    // fileExists also requires NetworkChecker to report a network,
                                    // so with none every checked file is treated as absent. A
                                    // record flagged cached whose file is absent is marked not
                                    // downloaded.
                                    final boolean fileExists
                                        = networkAvailable && (owner.cacheService != null) && (cacheItem.fileName != null)
                                           && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {

                                        owner.cacheService.setItemDownloaded(from, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // A record with DOWNLOADED status but not flagged cached gets
                                    // the flag when its file is there; otherwise its status drops
                                    // to NONE.
                                    final boolean fileExists
                                        = networkAvailable && (owner.cacheService != null) && (cacheItem.fileName != null)
                                           && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {

                                        owner.cacheService.setItemDownloaded(from, true);

                                    } else {

                                        owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.NONE);
                                    }

                                    updated = true;
                                }

                                // QUEUED rows start downloading once the network is connected, for
                                // cacheable non-live tracks. PLAYING or STREAMING rows that are
                                // not the service's current row of this playlist are set to
                                // STOPPED.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                if ( networkConnected && (status == CacheItem.CacheStatus.QUEUED) ) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }

                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                          && (!playingCurrentPlaylist || !atCurrentTrack)) {

                                    owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row then mirrors the player: STREAMING or PLAYING while
                            // playing, depending on isStreaming, PAUSED while paused; other player
                            // states leave its status as it is.
                            if ( playingCurrentPlaylist && atCurrentTrack) {

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.STREAMING);

                                    } else {
                                        owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.PLAYING);
                                    }

                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a player service only the file checks run, and play statuses are
                    // left untouched.
                    int size = owner.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {

                            String from = item.uri;

                            if (owner.cacheService.isCached(from)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(from);

                                if (cacheItem.cached) {

                                    final boolean fileExists
                                        = networkAvailable && (owner.cacheService != null) && (cacheItem.fileName != null)
                                           && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {

                                        owner.cacheService.setItemDownloaded(from, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    final boolean fileExists
                                        = networkAvailable && (owner.cacheService != null) && (cacheItem.fileName != null)
                                           && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {

                                        owner.cacheService.setItemDownloaded(from, true);

                                    } else {

                                        owner.cacheService.setItemStatus(from, CacheItem.CacheStatus.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute, which unboxes it.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
        * Runs on the UI thread with the result from doInBackground()
        */
        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled pass or one with no changes does not redraw, and the list must still
            // exist.
            final Boolean updated = (Boolean)result;

            if ( !isCancelled() && updated && owner.recyclerView != null ) {

                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
