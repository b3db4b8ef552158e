package com.belvebex.lagudangdutlawasoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: the app shows no ads, so both calls do nothing and the ad layout
 * stays empty.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resetState() {
    }
}
