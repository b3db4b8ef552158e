/*
 * Parameterized over six screens, each with its own Audio<screen>_PlaylistManager class, loaded by
 * name, and the name of the static accessor pair that holds its current playlist. handle builds an
 * action intent carrying the screen's four track-array ids, calls onHandleIntent through
 * reflection on the test thread, idles the main looper and returns the last broadcast that the
 * receiver registered in setUp caught. The tests set and read the manager's playlist through the
 * accessors, so each test checks both the broadcast and the playlist it left behind.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** LOAD, SAVE and EXPAND of each screen's playlist manager, driven as the screens drive them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.belvebex.lagudangdutlawasoffline.";
    /**
     * Prefix of every extra name the managers read and write.
     */
    private static final String X = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Screen 460390 keeps its playlist behind LoadedPlaylist; the other five use
        // CurrentPlaylist.
        return Arrays.asList(new Object[][] {
            {"460385", "CurrentPlaylist"}, {"460387", "CurrentPlaylist"}, {"460388", "CurrentPlaylist"},
            {"460390", "LoadedPlaylist"}, {"460392", "CurrentPlaylist"}, {"460394", "CurrentPlaylist"}});
    }

    private final String screen;
    private final String playlistAccessor;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> managerClass;
    private IntentService manager;

    public PlaylistManagerTest(String screen, String playlistAccessor) {
        this.screen = screen;
        this.playlistAccessor = playlistAccessor;
    }

    @Before
    public void setUp() throws Exception {
        // Class.forName fails the setup for a screen that has no manager class of that name.
        managerClass = Class.forName(P + "Audio" + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildIntentService(managerClass.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        // All five outcome broadcasts are registered, so whichever one a handled intent ends with
        // is the last one caught.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "Audio" + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * getIdentifier gives 0 when the screen has no array with that name.
     */
    private int array(String suffix) {
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + suffix, "array", app.getPackageName());
    }

    private Playlist.Builder builder() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = "Audio" + screen + "/playlist_887814_707472_" + screen;
        b.className = P + "Audio" + screen;
        return b;
    }

    private Playlist current() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("get" + playlistAccessor).invoke(null);
    }

    /**
     * The setter is made accessible before it is invoked; the getter in current is invoked without
     * that step.
     */
    private void setCurrent(Playlist p) throws Exception {
        Method m = managerClass.getDeclaredMethod("set" + playlistAccessor, Playlist.class);
        m.setAccessible(true);
        m.invoke(null, p);
    }

    /** Runs one intent on the manager and returns the broadcast it ended with. */
    private Intent handle(String action, String fileName) throws Exception {
        Intent intent = new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action);
        intent.putExtra(X + "FILENAME", fileName);
        intent.putExtra(X + "MAX_AGE_MILLISECS", 0L);
        intent.putExtra(X + "FILES_RES_ID", array("files"));
        intent.putExtra(X + "TITLES_RES_ID", array("titles"));
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(X + "TRACK_TYPES_RES_ID", array("types"));
        // onHandleIntent must be declared in the manager class itself, since getDeclaredMethod
        // does not search superclasses; calling it directly runs the work synchronously instead of
        // on an IntentService worker thread.
        Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the handled intent sent none of the registered broadcasts.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String name(Intent broadcast) {
        // Keeps the text after the last dot, for example "PLAYLIST_SAVED" from a
        // "...broadcast.PLAYLIST_SAVED" action.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist saved = builder().addTracks(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        setCurrent(saved);
        assertEquals("PLAYLIST_SAVED", name(handle("SAVE", "Audio" + screen + "_playlist.json")));
        // Clearing the current playlist means that after LOAD it can only come from the file: it
        // must be a new object with the same content and id.
        setCurrent(null);
        Intent loaded = handle("LOAD", "Audio" + screen + "_playlist.json");
        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertNotSame(saved, current());
        assertTrue(saved.contentEquals(current()));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        Intent notLoaded = handle("LOAD", "missing.json");
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        // A file that does not exist ends as PLAYLIST_NOT_LOADED with STATUS "NOT_FOUND".
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandFillsTheRootFromTheArrays() throws Exception {
        // An empty playlist is set first; EXPAND with an empty file name is expected to fill it
        // with the three tracks from the screen's arrays.
        setCurrent(builder().build());
        Intent expanded = handle("EXPAND", "");
        assertEquals("PLAYLIST_EXPANDED", name(expanded));
        assertEquals(3, current().size());
        assertEquals("Sample track 2", current().getItem(1).title);
    }
}
