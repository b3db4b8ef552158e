/*
 * Unit tests of Playlist and its nested Builder, PlaylistExpander and PlaylistFile: building from
 * screen 460385's resource arrays, the isExpandable check, next and previous under each repeat and
 * shuffle mode, saving and loading a playlist file, and expanding M3U and PLS rows served by a
 * local HttpServer. The arrays helper wraps the application in a Context whose Resources answer
 * getStringArray from two in-memory arrays, so isExpandable can be fed rows without resource
 * files.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = "Audio460385/playlist_887814_707472_460385";
        b.className = "com.belvebex.lagudangdutlawasoffline.Audio460385";
        return b.addTracks(app, R.array.Audio460385_track_files, R.array.Audio460385_track_titles,
                R.array.Audio460385_track_descriptions, R.array.Audio460385_track_types).build();
    }

    @Test
    public void buildsScreenPlaylistOfAssets() throws Exception {
        Playlist p = screenPlaylist();
        assertEquals(3, p.size());
        assertEquals(TrackType.ASSET, p.getItem(2).type);
        assertEquals("Sample track 3", p.getItem(2).title);
        // The asset is opened at folder + "/" + item URI, and a positive length shows the first
        // track exists there; a new playlist has no current track, index -1.
        assertTrue(app.getAssets().openFd(p.folder + "/" + p.getItemUri(0)).getLength() > 0);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(Playlist.isExpandable(app, R.array.Audio460385_track_types, R.array.Audio460385_track_files));
    }

    @Test
    public void isExpandableNeedsNonEmptyPlaylistRow() {
        // A PLAYLIST row with an empty file does not count, while the same row with "b.m3u" does;
        // ids 1 and 2 select the types and files arrays of the helper.
        assertFalse(Playlist.isExpandable(arrays(new String[] {"asset", "PLAYLIST"}, new String[] {"a.wav", ""}), 1, 2));
        assertTrue(Playlist.isExpandable(arrays(new String[] {"asset", "PLAYLIST"}, new String[] {"a.wav", "b.m3u"}), 1, 2));
    }

    private Context arrays(final String[] types, final String[] files) {
        final Resources r = app.getResources();
        final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 returns the types; any other id returns the files.
                return id == 1 ? types : files;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void nextAndPreviousWrapInEveryRepeatMode() {
        Playlist p = screenPlaylist();
        // In every mode a manual next from the last track, 2, wraps to 0; previous wraps back to 2
        // and then steps to 1.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            p.setCurrentIndex(2);
            p.moveToNext(Playlist.Trigger.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.moveToPrevious();
            assertEquals(2, p.getCurrentIndex());
            p.moveToPrevious();
            assertEquals(1, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsCurrentAndVisitsAll() {
        Playlist p = screenPlaylist();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 1 current. Three manual steps each set bit 1 << index, and seen ==
        // 7 (binary 111) shows that indices 0, 1 and 2 were all visited, ending back at 1.
        p.shuffle();
        assertEquals(1, p.getCurrentIndex());
        int seen = 0;
        for (int i = 0; i < 3; i++) {
            p.moveToNext(Playlist.Trigger.MANUAL);
            seen |= 1 << p.getCurrentIndex();
        }
        assertEquals(7, seen);
        assertEquals(1, p.getCurrentIndex());
        p.moveToPrevious();
        // Previous followed by next must come back to the same track in shuffled order.
        p.moveToNext(Playlist.Trigger.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void expandedPlaylistWithShuffleOnStepsInARandomOrder() {
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track_" + i + ".wav";
            types[i] = "asset";
        }
        // One array serves as files, titles and descriptions, since only order and count matter
        // here.
        Playlist p = new Playlist.PlaylistExpander("root", "Screen").addTracks(files, files, files, types).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean inListOrder = true;
        int seen = 0;
        for (int i = 0; i < files.length; i++) {
            p.moveToNext(Playlist.Trigger.MANUAL);
            inListOrder &= p.getCurrentIndex() == i;
            seen |= 1 << p.getCurrentIndex();
        }
        assertFalse(inListOrder);
        // Worked number: (1 << 20) - 1 is 1048575, all 20 bits set, so 20 steps visited every
        // index exactly once, and inListOrder being false shows the order was not 0 to 19.
        assertEquals((1 << 20) - 1, seen);
    }

    @Test
    public void fileKeepsPlaylistAndFetchTime() throws Exception {
        // before and after bracket the build, so savedAtMillis falling between them shows the
        // stored time is set when the playlist is built, not when it is saved.
        long before = System.currentTimeMillis();
        Playlist p = screenPlaylist();
        long after = System.currentTimeMillis();
        p.setCurrentIndex(1);
        new Playlist.PlaylistFile(p).save(app, "a.json");
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, "a.json");
        assertTrue(f.savedAtMillis >= before && f.savedAtMillis <= after);
        Playlist q = f.read(app);
        assertTrue(q.contentEquals(p));
        assertEquals(1, q.getCurrentIndex());
        assertEquals(p.folder, q.folder);
        assertEquals(TrackType.ASSET, q.getItem(0).type);
        // After a 5 ms pause the reloaded playlist is saved again, and the stored time must still
        // be the first one, carried through read and save.
        Thread.sleep(5);
        new Playlist.PlaylistFile(q).save(app, "b.json");
        Playlist.PlaylistFile g = new Playlist.PlaylistFile();
        g.load(app, "b.json");
        assertEquals(f.savedAtMillis, g.savedAtMillis);

        // A missing file throws FileNotFoundException and leaves the PlaylistFile marked failed.
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }
    }

    @Test
    public void expanderReplacesPlaylistRowsWithEntries() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // The M3U has a -1 length entry titled "Radio" and a relative "song.mp3"; the first is
        // expected as a STREAM and the second as a URL resolved against the server base.
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.invalid/live\n#EXTINF:120,Song\nsong.mp3\n");
        serve(server, "/b.pls", "[playlist]\nFile1=http://radio.invalid/x\nLength1=-1\nNumberOfEntries=1\n");
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("root", "Screen");
            assertTrue(e.isPending());
            // Four rows become four entries: 2 from a.m3u, the asset kept, none from gone.m3u,
            // which the server has no context for, and 1 from b.pls, titled from its row as "B 1".
            Playlist p = e.addTracks(
                    new String[] {base + "/a.m3u", "track_1.wav", base + "/gone.m3u", base + "/b.pls"},
                    new String[] {"A", "T", "G", "B"}, new String[] {"", "", "", ""},
                    new String[] {"playlist", "asset", "playlist", "playlist"}).build();
            assertEquals(4, p.size());
            assertEquals("Radio", p.getItem(0).title);
            assertEquals(TrackType.STREAM, p.getItem(0).type);
            assertEquals(base + "/song.mp3", p.getItemUri(1));
            assertEquals(TrackType.URL, p.getItem(1).type);
            assertEquals(TrackType.ASSET, p.getItem(2).type);
            assertEquals("B 1", p.getItem(3).title);
            assertEquals(TrackType.STREAM, p.getItem(3).type);
            // The expanded playlist keeps the root passed to the expander as its folder.
            assertEquals("root", p.folder);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sends the body as UTF-8 with its exact length; closing the stream ends the exchange.
     */
    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
