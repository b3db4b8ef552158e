package com.belvebex.lagudangdutlawasoffline;

/**
 * Listener statistics of a live stream, as reported by the server's /7.html page.
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the stream is online.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String serverTitle;

    ListenerStats(int status, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String serverTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle != null ? serverTitle : "";
    }

    /**
     * The song title the server reports, never null.
     */
    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * The one shared "no stats" instance; callers compare it by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }
}
