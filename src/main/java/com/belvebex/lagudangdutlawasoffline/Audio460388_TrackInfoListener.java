/*
 * Receives the TrackInfo lookup result for one captured AudioItem, writes the item's title and
 * description plus the result's artist, album and year into the outer activity's track-info
 * fields, then closes dialog 3 and opens dialog 2.
 */
package com.belvebex.lagudangdutlawasoffline;

final class Audio460388_TrackInfoListener implements InfoCallback {
	private final Audio460388 outer;
	private final AudioItem item;

	Audio460388_TrackInfoListener(final Audio460388 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with these fields left blank.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on both branches because these fields live on the outer activity and would
		// otherwise keep an earlier track's value.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
