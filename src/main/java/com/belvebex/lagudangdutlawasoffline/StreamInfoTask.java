/*
 * doInBackground derives a stats URL from the stream URL, fetches it and parses the body into
 * ListenerStats. When it returns null, it records a failure code in a field. onPostExecute then
 * calls the ItemListener, reading the streamUrl and code fields set during the background step.
 * readAll decodes the response as UTF-8, and parse splits the body into seven fields.
 */
package com.belvebex.lagudangdutlawasoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the listener statistics of a live stream from the server's /7.html page.
 * On failure the listener gets the stream URL and a code (-1 connection or read error, -3 nothing
 * parsable, otherwise the HTTP status), then empty stats so the info dialog still opens.
 */
public class StreamInfoTask extends LoadTask<String, ListenerStats> {

    /**
     * Receives the result on the UI thread.
     */
    public interface ItemListener {
        void onStatsReceived(ListenerStats stats);

        void onResult(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final ItemListener listener;
    private String streamUrl;
    private int code;

    public StreamInfoTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(streamUrl);
            final URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Connecting and reading are each limited to 10 seconds; a timeout is an IOException
            // and ends as code -1.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any non-200 status, e.g. 404, is passed on unchanged as the code.
                code = status;
                return null;
            }
            final ListenerStats stats = parse(readAll(connection.getInputStream()));
            if (stats == null) {
                code = -3;
            }
            return stats;
        } catch (IOException | RuntimeException e) {
            // Malformed URLs, connection and read errors, timeouts and runtime errors all map to
            // -1.
            code = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onStatsReceived(stats);
        } else {
            listener.onResult(streamUrl, code);
            // Empty stats are still delivered after onResult, so the listener gets onStatsReceived
            // on every outcome.
            listener.onStatsReceived(ListenerStats.empty());
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the title may itself hold commas. Null when that is not there.
     */
    private static ListenerStats parse(String html) {
        final String lower = html.toLowerCase(Locale.US);
        // Tags are searched in a lower-cased copy so that <BODY> matches too; the offsets are then
        // applied to the original text.
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        // A missing tag gives -1: no <body> fails start < 0, and no </body> fails end < start.
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 keeps the song title's commas inside the last field, e.g. "12,1,40,100,30,128,A,
        // B" yields the title "A, B".
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Arguments are passed out of body order: STREAMSTATUS, CURRENTLISTENERS,
            // UNIQUELISTENERS, PEAKLISTENERS, MAXLISTENERS, BITRATE, then the title.
            return new ListenerStats(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field, such as an empty one, makes the whole body unparsable, so
            // doInBackground sets code -3.
            return null;
        }
    }
}
