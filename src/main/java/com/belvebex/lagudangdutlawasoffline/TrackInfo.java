package com.belvebex.lagudangdutlawasoffline;

/**
 * Tags of one track; "" for a tag the file does not have.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
