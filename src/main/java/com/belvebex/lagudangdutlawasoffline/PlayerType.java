package com.belvebex.lagudangdutlawasoffline;

/**
 * Kind of player the screens use. Only the streaming media player exists.
 */
public enum PlayerType {
    STREAM
}
