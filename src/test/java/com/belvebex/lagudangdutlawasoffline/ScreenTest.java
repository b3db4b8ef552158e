/*
 * Runs every playlist test once for each of six playlist activity classes, driving each screen the
 * way Android would start it under Robolectric. Before each test, Start.host() builds one shared
 * player service and one cache service. The helpers then open the screen, tap views or menus and
 * call Start.deliver() so that service intents sent by a tap reach those services before anything
 * is asserted. Because Start.player is static and outlives an activity, a second screen opened in
 * the same test sees the playback state left by the first.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of a playlist screen, through the screen as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern labels each run with its activity class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds one constructor argument, so every test method runs six times.
        return Arrays.asList(new Object[][] {{Audio460385.class}, {Audio460394.class}, {Audio460387.class}, {Audio460388.class}, {Audio460390.class}, {Audio460392.class}});
    }

    /**
     * The activity class under test for this run, fixed by the runner through the constructor.
     */
    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // Rebuilds the player, the cache service and the media store before each test, so no test
        // inherits tracks, modes or ringtone rows from an earlier one.
        Start.host();
    }

    /** Playlist id and asset folder: Audio4603NN/playlist_887814_707472_4603NN. */
    private String folder() {
        String name = screen.getSimpleName();
        // substring(5) drops the five characters of "Audio", so Audio460385 gives
        // "Audio460385/playlist_887814_707472_460385".
        return name + "/playlist_887814_707472_" + name.substring(5);
    }

    private Activity open() throws Exception {
        // Start.launch needs an explicit component, which this intent names.
        Activity a = Start.launch(new Intent(app, screen));
        // Hands the service intents queued during onCreate to the services, so the list is filled
        // before a test reads it.
        Start.deliver();
        return a;
    }

    private static View row(Activity a, int index) {
        // findViewHolderForAdapterPosition yields null for a row that is not laid out, so index
        // must be a row currently on screen.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Delivering after the click lets play, pause and similar commands reach the player before
        // the caller asserts on it.
        Start.deliver();
    }

    private static void menu(Activity a, int id) throws Exception {
        // Options-menu items go through the shadow activity, so the screen's onOptionsItemSelected
        // runs as on a device.
        shadowOf(a).clickMenuItem(id);
        Start.deliver();
    }

    /** Long-presses a row and returns its context menu titles, choosing pick when not null. */
    private static List<String> contextMenu(Activity a, int index, String pick) throws Exception {
        // The long press shows the context menu as an alert dialog, and idling the main looper
        // lets that dialog appear.
        row(a, index).performLongClick();
        Start.idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        if (pick != null) {
            // pick must be one of the listed titles, because its index in titles is the position
            // that gets clicked.
            list.performItemClick(null, titles.indexOf(pick), 0);
            Start.deliver();
        }
        return titles;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, 10 ms apart (about five seconds), delivering each round so that
        // work finished on other threads reaches the screen.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Start.deliver();
        }
        // Fails the test if the condition still does not hold after the last poll.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launcherListsSixScreensAndOpensThisOne() throws Exception {
        // Starts the app's launcher activity, the one Android opens from the home screen.
        Activity launcher = Start.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ListView list = Start.first(launcher.getWindow().getDecorView(), ListView.class);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 1; i <= 6; i++) {
            assertNotNull(Start.find(list, "Playlist " + i));
        }
        PackageManager pm = app.getPackageManager();
        // Finds the launcher row whose text is this screen's manifest label, so the tap picks
        // exactly this screen.
        View row = Start.find(list, pm.getActivityInfo(new ComponentName(app, screen), 0).loadLabel(pm).toString());
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The tap must start the class under test, read from the launcher's next started activity.
        assertEquals(screen.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingStartsTheCacheService() throws Exception {
        // No deliver() here, so the start intent stays in the started-services list for the check
        // below.
        Start.launch(new Intent(app, screen));
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> AudioCacheService.class.getName()
                .equals(i.getComponent().getClassName()) && i.getAction() != null && i.getAction().endsWith("AudioCache.action.START")));
    }

    @Test
    public void listsTheShippedTracks() throws Exception {
        Activity a = open();
        // Each screen's asset folder ships three tracks, so the adapter holds exactly three rows.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Sample track " + (i + 1), text(row(a, i), R.id.row_title));
            assertEquals("Bundled sample " + (i + 1), text(row(a, i), R.id.row_description));
        }
    }

    @Test
    public void tappedRowPlaysWithTitleAndTimes() throws Exception {
        Activity a = open();
        row(a, 1).performClick();
        Start.deliver();
        // host() gives every data source a duration of 1000 ms, so the total time shows "0:01" and
        // playback starts at "0:00".
        assertTrue(Start.player.isPlaying());
        assertEquals("Sample track 2", Start.player.getCurrentItem().title);
        assertEquals("Sample track 2", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:01", text(a.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() throws Exception {
        Activity a = open();
        // With no track chosen yet, play starts the first row.
        click(a, R.id.play);
        assertTrue(Start.player.isPlaying());
        assertEquals("Sample track 1", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void pauseNextPreviousStop() throws Exception {
        Activity a = open();
        row(a, 0).performClick();
        Start.deliver();
        click(a, R.id.pause);
        assertTrue(Start.player.isPaused());
        // Pausing swaps the visible control back to play.
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Seeking to 500 ms first shows that "Play from the beginning" really rewinds, since the
        // position must fall back below 500.
        Start.player.seekTo(500);
        contextMenu(a, 0, "Play from the beginning");
        assertTrue(Start.player.isPlaying());
        assertTrue(Start.player.getCurrentPosition() < 500);
        click(a, R.id.next);
        assertEquals("Sample track 2", text(a.getWindow().getDecorView(), R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Sample track 1", Start.player.getCurrentItem().title);
        assertTrue(Start.player.isPlaying());
        // Stop is an options-menu item, not a button on the screen.
        menu(a, R.id.stop);
        assertTrue(Start.player.isStopped());
    }

    @Test
    public void shuffleAndRepeatModesSurviveANewScreen() throws Exception {
        // Repeat cycles off, current song, all songs, then off again, as the toasts show.
        Activity a = open();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Start.player.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Start.player.getRepeatMode());
        // The second screen works on the same static player, so shuffle is already on and repeat
        // is on all songs; one tap on each turns it off.
        Activity b = open();
        click(b, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(b, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheRetrievedTags() throws Exception {
        // The asset's start offset inside the packaged file identifies it to the metadata shadow
        // below.
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(folder() + "/track_1.wav")) {
            offset = fd.getStartOffset();
        }
        // Any data source built from a file descriptor is keyed as "asset@" plus its start offset,
        // so tags added under track_1.wav's offset are returned when the screen reads that asset
        // through a descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity a = open();
        contextMenu(a, 0, "Track info");
        // The info dialog fills its fields later, so the test waits until its title view exists
        // before reading it.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Sample track 1", text(info, R.id.title_text));
        assertEquals("An Artist", text(info, R.id.artist_text));
        assertEquals("An Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Bundled sample 1", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneWithStoragePermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = open();
        contextMenu(a, 0, "Set as ringtone");
        // The ringtone setting holds a media-store item uri, and MediaStoreHost.row resolves it to
        // the inserted values.
        ContentValues row = Start.MediaStoreHost.row(Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The row's data path must point to a file that was really written to storage.
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).exists());
        assertEquals("ringtone set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        Activity a = open();
        contextMenu(a, 0, "Set as ringtone");
        // No permission was granted, so the screen asks for it; the test answers the request with
        // a denial for code 1, as the user would.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Confirms the screen's own request used code 1, the code answered above.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        Start.deliver();
        // With the permission denied, no ringtone uri may be stored.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void withoutWriteSettingsAsksToOpenTheSystemSettings() throws Exception {
        // Denying the write-settings app op makes the screen show its dialog instead of setting
        // the ringtone.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity a = open();
        contextMenu(a, 0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is started for a result with request code 50.
        assertEquals(50, settings.requestCode);
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesListeningToFromBothMenus() throws Exception {
        Activity a = open();
        // The context menu shares the long-pressed row (row 2, the third track), not the playing
        // one.
        contextMenu(a, 2, "Share");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Sample track 3", send.getStringExtra(Intent.EXTRA_TEXT));
        row(a, 0).performClick();
        // The options-menu share uses the current track, set by the tap on row 0.
        menu(a, R.id.share);
        assertEquals("Listening to Sample track 1", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadOfAUrlItemLandsInTheCache() throws Exception {
        byte[] body;
        try (InputStream in = app.getAssets().open(folder() + "/track_2.wav")) {
            // Reads the whole asset into body, and the assertion checks that one read returned
            // every byte.
            body = new byte[in.available()];
            assertEquals(body.length, in.read(body));
        }
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.wav", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/song.wav";
        // Four parallel arrays with one entry per track; the last entry of each track is its type,
        // url or asset, and this playlist is set on the shared player before the screen opens so
        // the screen lists these two items.
        Start.player.setPlaylist(new Playlist.PlaylistExpander(folder(), screen.getName()).addTracks(
                new String[] {url, "track_1.wav"}, new String[] {"Remote", "Local"}, new String[] {"", ""},
                new String[] {"url", "asset"}).build());
        Activity a = open();
        // The asset row's menu has no Download entry; a null pick only reads the titles.
        assertFalse(contextMenu(a, 1, null).contains("Download"));
        // The url row's menu lists the download actions together, and picking Download starts
        // fetching into the cache.
        assertTrue(contextMenu(a, 0, "Download").containsAll(Arrays.asList("Download and play", "Cancel download", "Delete download")));
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The download runs in the background, so the test waits until the cache map records the
        // url.
        await(() -> map.isDownloaded(url));
        assertArrayEquals(body, Files.readAllBytes(new File(map.getPath(url)).toPath()));
        // Tapping the asset row first makes another track current, so the next step has to switch
        // tracks.
        row(a, 1).performClick();
        contextMenu(a, 0, "Download and play");
        assertEquals(url, Start.player.getCurrentItem().uri);
        assertTrue(Start.player.isPlaying());
        // Playing the downloaded url must read the cached file rather than stream it.
        assertFalse(Start.player.isStreaming());
        server.stop(0);
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() throws Exception {
        // Forty identical rows make the list longer than the screen, so going to the current track
        // has to scroll.
        String[] files = new String[40];
        String[] types = new String[40];
        Arrays.fill(files, "track_1.wav");
        Arrays.fill(types, "asset");
        Start.player.setPlaylist(new Playlist.PlaylistExpander(folder(), screen.getName()).addTracks(files, files, files, types).build());
        Activity a = open();
        menu(a, R.id.goto_current_track);
        // Before any track is chosen, the action only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(a, 0).performClick();
        // prev from the first row moves to the last track, 39, as the scroll check below relies
        // on.
        click(a, R.id.prev);
        menu(a, R.id.goto_current_track);
        RecyclerView list = a.findViewById(R.id.recycler);
        // After going to track 39, the last visible position must be 39, the end of the list.
        assertEquals(39, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }
}
