/*
 * Receives track info for one item, fills the activity's track-info fields from it and from the
 * item's title and description, then closes dialog 3, refreshes the track-info dialog and shows
 * dialog 2.
 */
package com.belvebex.lagudangdutlawasoffline;

final class TrackInfoLoadListener implements InfoCallback {

    final Audio460394 outer;
    final AudioItem item;

    TrackInfoLoadListener(final Audio460394 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
