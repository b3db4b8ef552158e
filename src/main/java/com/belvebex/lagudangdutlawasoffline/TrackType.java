package com.belvebex.lagudangdutlawasoffline;

/**
 * Kind of a playlist entry, named by the tokens of the screens' _track_types arrays: a bundled
 * asset, a remote audio file, a live radio stream, or a remote M3U/PLS playlist that is replaced
 * by its entries when the playlist is expanded.
 */
public enum TrackType {
    ASSET,
    URL,
    STREAM,
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Maps a _track_types token (case-insensitive) to its type. Unknown or missing tokens are
     * assets.
     */
    public static TrackType fromString(String token) {
        if (token != null) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(token.trim())) {
                    return type;
                }
            }
        }
        return ASSET;
    }
}
