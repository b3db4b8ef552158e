/*
 * Checks StreamInfoTask against a local HTTP server that answers only /7.html, while the task is
 * given a url ending in /stream on the same host. Each listener call is recorded in order in
 * calls, so the tests can check what the task reported and in what sequence.
 */
package com.belvebex.lagudangdutlawasoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    private final List<Object> calls = new ArrayList<>();

    @After
    public void stop() {
        server.stop(0);
    }

    /** Serves /7.html from a local server; returns a stream URL on that server. */
    private String serve(int status, String body) throws Exception {
        // Port 0 picks a free port, and the @After method stops this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so results come from that page, not from /stream.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void run(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener() {
            @Override
            public void onStatsReceived(ListenerStats stats) {
                calls.add(stats);
            }

            @Override
            public void onResult(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(url);
        // Waits up to ten seconds for the background work to finish.
        task.get(10, TimeUnit.SECONDS);
        // Idling runs what the task posts back to the main thread, where the listener calls land.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statsAreParsedFromTheBody() throws Exception {
        run(serve(200, "<html><BODY>5,1,9,100,4,128,Song, Part 2</BODY></html>"));
        assertEquals(1, calls.size());
        ListenerStats stats = (ListenerStats) calls.get(0);
        // The body's fields run current, status, peak, max, unique, bitrate, then the title, so
        // 5,1,9,100,4,128 gives status 1, current 5, unique 4, peak 9, max 100, bitrate 128, and
        // the title keeps its comma.
        assertEquals(Arrays.asList(1, 5, 4, 9, 100, 128), Arrays.asList(stats.status,
                stats.currentListeners, stats.uniqueListeners, stats.peakListeners, stats.maxListeners, stats.bitrate));
        assertEquals("Song, Part 2", stats.getServerTitle());
    }

    @Test
    public void notFoundReportsUrlAndStatusThenEmptyStats() throws Exception {
        String url = serve(404, "missing");
        run(url);
        // A 404 reports the url with that status, then empty stats.
        assertEquals(Arrays.asList(url + " 404", ListenerStats.empty()), calls);
    }

    @Test
    public void unparsableBodyReportsMinusThreeThenEmptyStats() throws Exception {
        String url = serve(200, "<html><body>offline</body></html>");
        run(url);
        // A body without the stats reports code -3 before the empty stats.
        assertEquals(Arrays.asList(url + " -3", ListenerStats.empty()), calls);
    }
}
