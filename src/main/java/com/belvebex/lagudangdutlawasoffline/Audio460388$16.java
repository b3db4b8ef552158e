package com.belvebex.lagudangdutlawasoffline;

final class Audio460388$16 implements StreamInfoTask.ItemListener {
	private final Audio460388 outer;
	private final AudioItem item;

	Audio460388$16(final Audio460388 audio460388, final AudioItem item) {
		outer = audio460388;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(final ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onResult(final String html, final int responseCode) {
		// Only codes -3 and -1 keep the returned HTML; any other error leaves lastBadHtml as it
		// was.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
