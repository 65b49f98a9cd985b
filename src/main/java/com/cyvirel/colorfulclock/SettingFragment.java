/*
 * Shows the app's settings screen from an XML preference resource and mirrors changes into static
 * AppSettings flags while it is visible. onStart registers the screen as a change listener and
 * shows the stored text as a summary, onStop unregisters it, and onPause asks the widget side to
 * refresh. A "reset" switch wipes all default preferences and rebuilds the screen, and both back
 * and the action-bar home button go to the initial activity.
 */
package com.cyvirel.colorfulclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.util.AppSettings;

public class SettingFragment extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private void returnToInitial() {
        // Uses the superclass handler directly, because this class's onBackPressed calls this
        // method and would loop.
        super.onBackPressed();
        startActivity(new Intent(this, initial.class));
        finish();
    }

    /**
     * commit writes synchronously, so the wipe is on disk before a following recreate reloads the
     * screen; a null context does nothing.
     */
    private synchronized void clearPreferences(Context context) {
        if (context == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        returnToInitial();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        addPreferencesFromResource(R.xml.preferencesetting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button still falls through to the superclass handler after the return.
            setResult(RESULT_CANCELED);
            returnToInitial();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen pushes the latest settings to the clock
        // widget.
        ClockWidget.releaseResources();
        ClockManager.sendUpdateBroadcast(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Returns early when no key is given, leaving every AppSettings flag as it was.
        if (key == null) return;
        try {
            if (prefs != null) {
                if (key.equals("reset")) {
                    if (prefs.getBoolean(key, false)) {
                        clearPreferences(this);
                        // Return skips the summary update below, since the rebuilt screen reloads
                        // every preference.
                        recreate();
                        return;
                    }
                } else if (key.equals("b_show_treasure_chest")) {
                    // Defaults match each flag's starting state: false for the chest, true for
                    // fire and week.
                    AppSettings.showTreasureChest = prefs.getBoolean(key, false);
                } else if (key.equals("b_show_fire")) {
                    AppSettings.showFire = prefs.getBoolean(key, true);
                } else if (key.equals("isWeek_show")) {
                    AppSettings.applyWeek = prefs.getBoolean(key, true);
                }
            }
            // Runs for every key, so any edited text field shows its new text as its summary.
            Preference preference = findPreference(key);
            if (preference != null) {
                if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    preference.setSummary(editTextPreference.getText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
                // A preference stored under this key with another type would throw here, and the
                // catch below only logs it.
                EditTextPreference editTextPreference = (EditTextPreference) findPreference("lucky_string");
                if (editTextPreference != null) {
                    // Falls back to the introduction string when no text has been saved yet.
                    editTextPreference.setSummary(prefs.getString("lucky_string", getString(R.string.introduction)));
                }
                ListPreference listPreference = (ListPreference) findPreference("clock_type");
                if (listPreference != null) {
                    // No clock type stored yet: start over from clean preferences.
                    if(!listPreference.hasKey() || listPreference.getValue()==null){
                        clearPreferences(this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered here, as onStart registers it, so a pause alone keeps it listening.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
