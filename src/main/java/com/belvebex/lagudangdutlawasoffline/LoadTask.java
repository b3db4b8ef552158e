package com.belvebex.lagudangdutlawasoffline;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks; the screens keep the running one in a field of this type so they
 * can cancel it.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
