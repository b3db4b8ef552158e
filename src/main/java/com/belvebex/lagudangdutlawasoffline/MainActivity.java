/*
 * Shows the titles of the screens in a plain ListView and starts the screen whose row was tapped.
 * SCREENS and TITLES are parallel arrays: the title at index i opens the activity at index i, so
 * both must keep the same length and order.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the six playlist screens and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Indexed by list position, so its order must match TITLES.
     */
    private static final Class<?>[] SCREENS = {
            Audio460385.class, Audio460387.class, Audio460388.class,
            Audio460390.class, Audio460392.class, Audio460394.class};

    private static final int[] TITLES = {
            R.string.Audio460385_activity_title, R.string.Audio460387_activity_title, R.string.Audio460388_activity_title,
            R.string.Audio460390_activity_title, R.string.Audio460392_activity_title, R.string.Audio460394_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        // Resource ids are resolved once into strings for the ArrayAdapter.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        final ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position equals the index into titles, and so into SCREENS.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(listView);
    }
}
