package com.belvebex.lagudangdutlawasoffline;

final class Audio460387$16 implements StreamInfoTask.ItemListener {
	private final Audio460387 outer;
	private final AudioItem item;

	Audio460387$16(final Audio460387 audio460387, final AudioItem item) {
		outer = audio460387;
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
