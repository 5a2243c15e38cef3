/*
 * Loads the preferences XML resource into a plain PreferenceActivity, which stores each change in
 * the default shared preferences.
 */
package com.syvidex.nuentry;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The device settings that NUTPreferences reads, the printer choice included.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
