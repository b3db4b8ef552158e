/*
 * Fills the track-info fields of an Audio460387 from an AudioItem, using its title and description
 * and blanking artist, album, year and shoutcast. It then refreshes the dialog, marks it as
 * showing and swaps dialog 3 for dialog 2.
 */
package com.belvebex.lagudangdutlawasoffline;

final class Audio460387_ShowTrackInfoRunnable implements Runnable {
	private final Audio460387 outer;
	private final AudioItem item;

	Audio460387_ShowTrackInfoRunnable(final Audio460387 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
