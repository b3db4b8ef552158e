package com.belvebex.lagudangdutlawasoffline;

final class Audio460388_StreamInfoListener implements StreamInfoTask.ItemListener {
	private final Audio460388 outer;
	private final AudioItem item;

	Audio460388_StreamInfoListener(final Audio460388 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(final ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onResult(final String url, final int responseCode) {
		// Only codes -3 and -1 keep the URL; any other error leaves lastBadUrl as it
		// was.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadUrl = url;
		}
	}
}
