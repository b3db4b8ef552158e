/*
 * Stands in for the device parts the playlist screens need under Robolectric, and doubles as a
 * runnable test that opens the app and reports the screen. host() creates one player service and
 * one cache service, keeps them in static fields read by the tests, and registers their binders
 * for bindService. deliver() then routes every started service intent to those same instances, or
 * to a freshly built service for any other class. host() must run before deliver(), because
 * deliver() skips intents by comparing them with the bind intents host() stores.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app with Robolectric as the host: the launcher, optionally the screen named by
 * -Dscreen (opened by tapping its launcher row) and a tap on track -Dtrack; prints what is on
 * screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dscreen=Audio460385 -Dtrack=0
 * The static methods are the host's part, shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The one player instance bound by every screen in a test; tests read its state directly.
     */
    static AudioService player;
    static AudioCacheService cache;
    /**
     * Kept so deliver() can recognise bind intents, which Robolectric also lists as started, and
     * skip them.
     */
    private static Intent bindPlayer;
    private static Intent bindCache;

    /**
     * Media info for any data source; mounted storage with the public folders (Ringtones, ...) in
     * it and a media store, as on a device; the player and cache services the screens bind.
     */
    static void host() {
        // Every data source reports a 1000 ms duration and no preparation delay, so media prepares
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pointing the public directory at the storage root places folders such as Ringtones
        // inside mounted storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers MediaStoreHost under the media-store authority, so resolver inserts into the
        // media store land in its rows.
        Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // The services are created directly, so tests hold the same instances the screens bind.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding answers only an intent equal to this one under filterEquals, so the action and
        // class must match what the screens send.
        bindPlayer = new Intent("com.belvebex.lagudangdutlawasoffline.audio.action.START", null, app, AudioService.class);
        bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    /**
     * Hands every started service intent to its service, as Android would, until none is left.
     * Robolectric lists bind intents among the started ones; those are not started.
     */
    static void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs work posted to the main looper that may itself start services.
        idle();
        // Idles after each delivered intent, because handling one may start another; the loop ends
        // when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (i.filterEquals(bindPlayer) || i.filterEquals(bindCache)) {
                continue;
            } else if (c == AudioService.class) {
                // Start intents go to the existing instances with flags 0 and start id 1, so state
                // stays in the services tests inspect.
                player.onStartCommand(i, 0, 1);
            } else if (c == AudioCacheService.class) {
                cache.onStartCommand(i, 0, 1);
            } else {
                // Any other service is built fresh and its onHandleIntent is called on this
                // thread, so it must declare onHandleIntent(Intent) itself; getDeclaredMethod does
                // not search superclasses.
                Object s = Robolectric.buildService(c.asSubclass(android.app.Service.class), i).create().get();
                Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(s, i);
            }
        }
    }

    /**
     * The device's media store as a legacy (targetSdk 28) app uses it: rows keep their _data path.
     * Robolectric's FakeMediaProvider follows scoped storage and refuses _data.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static, so Start.row() can read rows the app inserted; an item's id is its 1-based
         * position in this list.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Cleared on create, and host() creates the provider once per test, so ids start again
            // at 1.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the first insert yields .../1 and row() maps it back
            // to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** The row an item uri names. */
        static ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Gives the MIME type stored with the inserted row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert and getType keep state: queries return no cursor, and updates and
            // deletes change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void idle() {
        // Runs every task due on the main looper, including posted UI work and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the intent names, through create, start, resume and layout. */
    static Activity launch(Intent intent) throws Exception {
        // The intent must name its component, and setup() drives the activity to a resumed,
        // visible state.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** The view below root showing exactly text, or null. */
    static View find(View root, String text) {
        // Searches depth first in child order and returns the first view whose whole text equals
        // text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first view of type c below root, or null. */
    static <T extends View> T first(View root, Class<T> c) {
        // The root itself counts, and the search is depth first, so the outermost matching view is
        // found first.
        if (c.isInstance(root)) {
            return c.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = first(((ViewGroup) root).getChildAt(i), c);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // -Dscreen is a simple class name, joined to the package to find the activity's manifest
        // label.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ComponentName name = new ComponentName(app, app.getPackageName() + "." + screen);
            String label = app.getPackageManager().getActivityInfo(name, 0).loadLabel(app.getPackageManager()).toString();
            ListView list = first(activity.getWindow().getDecorView(), ListView.class);
            View row = find(list, label);
            // Taps the launcher row as a user would, then launches the activity that tap started.
            list.performItemClick(row, list.getPositionForView(row), 0);
            activity = launch(shadowOf(activity).getNextStartedActivity());
            deliver();
        }
        String track = System.getProperty("track", "");
        if (!track.isEmpty()) {
            RecyclerView rows = first(activity.getWindow().getDecorView(), RecyclerView.class);
            // -Dtrack is an adapter position, which must be laid out, or the view holder is null.
            rows.findViewHolderForAdapterPosition(Integer.parseInt(track)).itemView.performClick();
            deliver();
        }
        print(activity);
    }

    private static void print(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        // Lists prefer the RecyclerView and fall back to the launcher's ListView; only children
        // laid out on screen are printed.
        ViewGroup rows = first(root, RecyclerView.class);
        if (rows == null) {
            rows = first(root, ListView.class);
        }
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
        }
        // These playback views exist only on playlist screens, so absent ones are skipped.
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            View v = activity.findViewById(id);
            if (v != null) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) v).getText());
            }
        }
        // The picture has the decor view's laid-out size, and native graphics mode makes the
        // drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // Hidden text views count as empty, so they drop out of the row text.
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // " | " goes only between non-empty parts, so children "A", hidden, "B" give "A | B".
            s.append(s.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
        }
        return s.toString();
    }
}
