/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused, creating a new player for
 * each prepare. setState keeps the foreground notification, the playlist's playbackState and the
 * broadcast state in step. A PLAY for a playlist other than the current one is held in static
 * waiting fields until a playlist manager calls onPlaylistLoaded, and the switch then happens on
 * the main thread. Asset items are read from the app's assets, and URL items from the downloaded
 * cache when a file exists, otherwise from the network. When autoResume is on, stop records the
 * position so that a later prepare of the same item can seek back to it.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player shared by all screens: plays the items of one playlist with a MediaPlayer (bundled
 * assets, downloaded cache files, or streamed URLs), reacts to the audio.action intents and reports
 * every change as a local broadcast. Screens bind to it and share their playlist instance with it.
 * While a track plays it runs in the foreground with a notification that opens the playing screen.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepare until the player's onPrepared. Paused is the only state from
     * which play resumes without preparing again.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.belvebex.lagudangdutlawasoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Downloaded copies of URL items are looked up in the cache map registered under this name.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** Milliseconds to seek to after the next prepare; reset to 0 once used. */
    public int startPosition;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;
    /** A PLAY that waits for its playlist to be loaded: playlist id and track index. */
    private static String waitingPlaylistId;
    /**
     * waitingIndex pairs with waitingPlaylistId. Both are written and read under WAITING_LOCK,
     * because onPlaylistLoaded runs on a manager's worker thread.
     */
    private static int waitingIndex;
    private static final Object WAITING_LOCK = new Object();

    private LocalBroadcastManager broadcastManager;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private Playlist playlist;
    /** The playlist, index and item loaded into the player. */
    private Playlist playingPlaylist;
    /**
     * Stays -1 until the first prepare, so play's resume test cannot match a real index before
     * anything was loaded.
     */
    private int playingIndex = -1;
    private AudioItem currentItem;
    /** The TITLE of the last PLAY, shown until its item is prepared. */
    private String preparingTitle;
    /**
     * Copied from startPosition, or from the resume position, at prepare time. onPrepared runs
     * later, by which point startPosition has already been reset.
     */
    private int seekAfterPrepare;
    private boolean streaming;
    private boolean autoResume;
    /** Where the last stopped item was, for autoResume. */
    private String resumePlaylistId;
    private AudioItem resumeItem;
    private int resumePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        // Notification channels exist only from API 26 on; creating an existing channel again
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only clears the static reference while it still points at this instance, so a newer
        // service that already replaced it is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the player is actually playing; while preparing, the player
            // has not been started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The step back or forward changes the playlist's current index, and that index is
            // then always prepared from scratch, even when paused.
            if (playlist != null) {
                playlist.moveToPrevious();
                prepare(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.Trigger.MANUAL);
                prepare(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while an item is loaded and ready: Playing or Paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the loaded item comes from the network rather than a local file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getCurrentPosition() {
        // -1 when nothing is prepared, so callers must check before treating the value as a
        // position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        final int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of zero or less is turned into -1, the same as the unprepared case.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The POSITION_CHANGED broadcast carries the requested position, not the one the
            // player ends up at.
            player.seekTo(position);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        // While preparing, the TITLE from the PLAY intent takes precedence over the item's title.
        // Once onPrepared clears it, the item's title is used, or "" when there is none.
        if (state == PlaybackState.Preparing && preparingTitle != null) {
            return preparingTitle;
        }
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager's worker thread after a fresh load: a PLAY waiting for this
     * playlist is played on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        final int index;
        synchronized (WAITING_LOCK) {
            // Only the playlist last requested by handlePlay is played; a load of any other id is
            // ignored.
            if (waitingPlaylistId == null || !waitingPlaylistId.equals(loaded.id)) {
                return;
            }
            // Cleared under the lock, so the waiting PLAY is used only once even if the same
            // playlist is loaded twice.
            waitingPlaylistId = null;
            index = waitingIndex;
        }
        // The player and the service fields are used on the main thread, so the switch is posted
        // there instead of running on the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed before the post runs; in that case the PLAY
                // is dropped.
                final AudioService service = instance;
                if (service != null) {
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /** Called by a playlist manager after expanding root: a PLAY waiting for root is dropped. */
    static void onPlaylistExpanded(Playlist root) {
        synchronized (WAITING_LOCK) {
            // Only a PLAY waiting for this root's id is dropped; a PLAY waiting for any other
            // playlist stays pending.
            if (root != null && waitingPlaylistId != null && waitingPlaylistId.equals(root.id)) {
                waitingPlaylistId = null;
            }
        }
    }

    private void handlePlay(Intent intent) {
        // A missing TRACK_INDEX defaults to 0.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        preparingTitle = intent.getStringExtra(EXTRA_TITLE);
        // A PLAY with no playlist id, or with the current playlist's id, plays at once. For
        // example, with playlist "a" loaded, a PLAY for "b" at index 3 is held until "b" is
        // loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: have it loaded and play once onPlaylistLoaded brings it.
            synchronized (WAITING_LOCK) {
                // A newer request overwrites an older waiting one, so only the last PLAY is
                // honoured.
                waitingPlaylistId = playlistId;
                waitingIndex = index;
            }
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the PLAY stays waiting until something else loads that
            // playlist.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes the paused item at index, or prepares and plays it. An index outside the playlist
     * plays the first step of the play order.
     */
    private void play(int index) {
        // Setting the index to -1 and stepping forward picks the first step of the play order,
        // following the playlist's own rule for the next step.
        if (playlist != null && !playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.moveToNext(Playlist.Trigger.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // A paused player is resumed only for the same playlist and index; any other request
        // builds a new player.
        if (state == PlaybackState.Paused && playlist != null && playlist.isSamePlaylist(playingPlaylist)
                && index == playingIndex) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index);
        }
    }

    private void prepare(int index) {
        final Playlist list = playlist;
        // When there is no playlist or getItem yields null, the current playback is left
        // untouched.
        final AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first, and any late callbacks from it are filtered out by the
        // mp != player checks below.
        releasePlayer();
        list.setCurrentIndex(index);
        playingPlaylist = list;
        playingIndex = index;
        currentItem = item;
        // startPosition is used once: it is copied here and reset, so a later prepare starts at 0
        // unless it is set again.
        seekAfterPrepare = startPosition;
        startPosition = 0;
        // With autoResume on, returning to the item and playlist that were last stopped replaces
        // startPosition with the saved resumePosition.
        if (autoResume && item.matches(resumeItem) && list.id != null && list.id.equals(resumePlaylistId)) {
            seekAfterPrepare = resumePosition;
        }
        streaming = false;

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that has since been replaced are ignored.
                if (mp != player) {
                    return;
                }
                // Seeks before start so playback begins at the saved point; 0 means start from the
                // beginning.
                if (seekAfterPrepare > 0) {
                    mp.seekTo(seekAfterPrepare);
                }
                mp.start();
                preparingTitle = null;
                setState(PlaybackState.Playing);
                sendNowPlayingText();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    releasePlayer();
                    currentItem = null;
                    setState(PlaybackState.Stopped);
                    broadcastError("MediaPlayer error " + what + " (" + extra + ")");
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                final AssetFileDescriptor afd = getAssets().openFd(list.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns; MediaPlayer keeps
                    // what it needs.
                    afd.close();
                }
            } else {
                // A URL with a downloaded copy on disk is played from the file; otherwise it is
                // streamed, and isStreaming reports true.
                final String cachedPath = getDownloadedPath(item.uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set stops playback and broadcasts the exception text instead
            // of throwing out of onStartCommand.
            releasePlayer();
            currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastError(e.toString());
            return;
        }

        // TRACK_CHANGED goes out before the Preparing state, so receivers learn the new index
        // first.
        final Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        // The player prepares asynchronously and onPrepared starts playback, so the main thread is
        // not blocked.
        mediaPlayer.prepareAsync();
    }

    /** ONE_TRACK replays, ALL_TRACKS goes on (wrapping), OFF goes on unless this was the last. */
    private void onTrackCompleted() {
        // For example, with repeat OFF and the last step of the play order just finished, playback
        // stops instead of wrapping.
        final Playlist list = playlist;
        final Playlist.RepeatMode mode = getRepeatMode();
        if (list == null) {
            stop();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK builds a new player for the same index.
            prepare(playingIndex);
        } else if (mode == Playlist.RepeatMode.OFF && isLastInPlayOrder(list)) {
            stop();
        } else {
            list.moveToNext(Playlist.Trigger.MANUAL);
            prepare(list.getCurrentIndex());
        }
    }

    /** Whether the current index is the last step of the play order (the step before the first). */
    private static boolean isLastInPlayOrder(Playlist list) {
        // The current index is moved and then restored, so the probe holds the playlist's lock for
        // the whole time.
        synchronized (list) {
            final int current = list.getCurrentIndex();
            // Stepping back from -1 gives the step before the first, which is the last step; the
            // real index is put back before returning.
            list.setCurrentIndex(-1);
            list.moveToPrevious();
            final int last = list.getCurrentIndex();
            list.setCurrentIndex(current);
            return current == last;
        }
    }

    /** The downloaded file for a URL if the cache has one on disk, else null. */
    private static String getDownloadedPath(String uri) {
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getPath(uri);
            // A downloaded entry in the map is not enough: the file must still exist, otherwise
            // the URL is streamed.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        // A resume point is only recorded when something was prepared, so stopping during
        // Preparing keeps the previous one.
        if (player != null && isPrepared() && playingPlaylist != null) {
            resumePlaylistId = playingPlaylist.id;
            resumeItem = currentItem;
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            final MediaPlayer old = player;
            // The field is cleared before release, so callbacks that compare against player
            // already see this player as replaced.
            player = null;
            old.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Playing enters the foreground with a new notification. Preparing leaves the foreground
        // as it is, so a track change keeps the notification. Stopped and Paused remove it.
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        if (playlist != null) {
            // The state is written to the current playlist, which after setPlaylist need not be
            // the one that is playing.
            playlist.playbackState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    /** The now-playing notification; tapping it opens the screen that owns the playing playlist. */
    private Notification buildNotification() {
        // playingPlaylist is set in prepare before any Playing state, and its name is used as the
        // class name of the screen to open.
        final Intent screen = new Intent().setClassName(this, playingPlaylist.name).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void sendNowPlayingText() {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        // The DEFAULT category is added so that receivers whose filters list that category match
        // these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
