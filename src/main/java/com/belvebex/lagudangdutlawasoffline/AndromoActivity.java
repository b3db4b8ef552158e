package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the content view through the no-arg hook, shows Up when
 * the screen has a reachable parent and reports the toolbar color once the views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
            }
        }
    }

    /**
     * Called from onCreate; the screen sets its layout here.
     */
    protected abstract void setContentView();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
    }

    /**
     * toolbarColor is the toolbar background; -1 in either argument means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the first parent, reusing it when it is already on the stack.
        if (item.getItemId() == android.R.id.home && getParentClassNamesArray().length > 0) {
            final Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their own menu; the base adds nothing and keeps it shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * No ads are shown, so the base never calls this.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether the context runs with a given kind of theme.
     */
    public static class ThemeChecker {

        public ThemeChecker() {
        }

        /**
         * "material" is true for an AppCompat theme, i.e. one that resolves colorPrimary.
         */
        public boolean hasTheme(Context context, String name) {
            if ("material".equals(name)) {
                return context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
            }
            return false;
        }
    }
}
