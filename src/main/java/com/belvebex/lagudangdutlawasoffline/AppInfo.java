package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;

/**
 * The application's name.
 */
public class AppInfo {

    /**
     * The string resource of the application label, 0 if the label is not a resource.
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string resId, or the application label when resId is not positive.
     */
    public static String getName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
