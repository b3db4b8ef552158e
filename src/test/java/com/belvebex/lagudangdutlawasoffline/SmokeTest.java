package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Offline Songs", app.getString(R.string.app_name));
        AssetFileDescriptor fd = app.getAssets().openFd("Audio460385/playlist_887814_707472_460385/track_1.wav");
        assertTrue(fd.getLength() > 1000);
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setContentView(R.layout.audio_main);
        new AlertDialog.Builder(a).setMessage("x").create().show();
    }
}
