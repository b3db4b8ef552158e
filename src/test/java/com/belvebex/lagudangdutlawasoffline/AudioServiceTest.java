/*
 * Exercises AudioService's command handling with the three-track asset playlist of screen 460385,
 * sending PLAY, PAUSE, NEXT, PREVIOUS and STOP intents straight to onStartCommand. A local
 * broadcast receiver stores each state name in states and the latest now-playing text in
 * nowPlayingText, so the tests assert on the broadcasts as well as on the service and playlist
 * getters. ShadowMediaPlayer gives every data source a 1000 ms length, so idling the main looper
 * for 1100 ms lets a track complete and the repeat mode decide what plays next.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.belvebex.lagudangdutlawasoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private String nowPlayingText;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // MediaInfo takes a 1000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // An intent matches a filter only if all its categories are in the filter, so broadcasts
        // sent with the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that carry a STATE extra are state changes; any other broadcast that
                // matches is taken as a now-playing text change.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    nowPlayingText = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The service under test is reached through the binder's serviceReference, as a bound
        // client would reach it.
        service = ((ServiceBinder<AudioService>) created.onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
        playlist = screenPlaylist("460385");
        service.setPlaylist(playlist);
    }

    private Playlist screenPlaylist(String screen) {
        Playlist.Builder b = new Playlist.Builder(app);
        // The className becomes the target of the notification's content intent, which the
        // notification test checks.
        b.path = "Audio" + screen + "/playlist_887814_707472_" + screen;
        b.className = P + "Audio" + screen;
        return b.addTracks(app, R.array.Audio460385_track_files, R.array.Audio460385_track_titles,
                R.array.Audio460385_track_descriptions, R.array.Audio460385_track_types).build();
    }

    /**
     * Every action carries TRACK_INDEX; the looper is idled so the resulting broadcasts arrive
     * before the asserts run.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 1100 ms is 100 ms past the 1000 ms track length, enough for completion to fire.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Throws if no state broadcast has arrived yet.
     */
    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playPlaysTheAssetTrack() {
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertEquals("Sample track 1", nowPlayingText);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseOnlyPausesAndPlayOfThePausedTrackResumes() {
        send("PLAY", 1);
        send("PAUSE", 0);
        assertEquals("Paused", lastState());
        // A second PAUSE leaves the service paused, and a later PLAY of the paused index is
        // expected to broadcast "Playing" exactly once.
        send("PAUSE", 0);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        states.clear();
        send("PLAY", 1);
        assertEquals(List.of("Playing"), states);
    }

    @Test
    public void nextAndPreviousWrapAlongThePlayOrder() {
        // Index 2 is the last of three tracks, so NEXT wraps to 0 and PREVIOUS wraps back to 2.
        send("PLAY", 2);
        send("NEXT", 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        send("PREVIOUS", 0);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Sample track 3", service.getNowPlayingText());
    }

    @Test
    public void completionWithRepeatOffStopsAfterTheLastTrack() {
        // With no repeat mode set, finishing track 1 moves on to 2, and finishing track 2, the
        // last, stops while the index stays at 2.
        send("PLAY", 1);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        finishTrack();
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void completionWithRepeatAllWrapsAndRepeatOneReplays() {
        // ALL_TRACKS wraps from 2 to 0 on completion; ONE_TRACK then replays 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void playingRunsInTheForegroundWithANotificationOpeningThePlayingScreen() {
        send("PLAY", 0);
        ShadowService shadow = shadowOf(service);
        assertFalse(shadow.isForegroundStopped());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Sample track 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio460385", screen.getComponent().getClassName());
        // The content intent must open the playlist's className with fromNotification set, and
        // pausing must leave the foreground.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        send("PAUSE", 0);
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void stopStopsAndClearsTheTrack() {
        send("PLAY", 0);
        send("STOP", 0);
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position and broadcasts an empty now-playing text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", nowPlayingText);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() {
        // The PLAY names a playlist id other than the loaded one, so the service is expected to
        // start the load PendingIntent and stay Stopped.
        Intent loadIntent = Audio460387_PlaylistManager.createLoadIntent(app, "Audio460387_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio460387/playlist_887814_707472_460387");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        Playlist other = screenPlaylist("460387");
        // Delivering the loaded playlist makes it current and plays the TRACK_INDEX given earlier,
        // 1, once the looper is idled.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals("Playing", lastState());
    }
}
