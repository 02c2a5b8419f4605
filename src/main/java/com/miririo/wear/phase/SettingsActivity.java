/*
 * Inflates the preference XML into a list screen whose changes PreferenceActivity saves to the
 * app's default shared preferences, the store the face reads.
 */
package com.miririo.wear.phase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The watch face's configuration screen: it shows res/xml/preferences.xml, whose changes the
 * engine's preference listener reads back.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
