/*
 * Shows the preference screen from preferencesetting and returns to the initial activity on both
 * Back and Up, starting a new instance and finishing itself. While the fragment is started it
 * listens to default shared-preference changes. Three boolean keys are copied into AppSettings
 * fields, lucky_string and clock_type get their summaries rewritten, and a checked reset key wipes
 * every preference and recreates the activity. When the fragment stops it unregisters, releases
 * ClockWidget resources and sends the widget update broadcast.
 */
package com.cyvirel.colorfulclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.util.AppSettings;

public class SettingActivity extends AppCompatActivity {
    /**
     * Synchronized on the class so clears made through here cannot interleave; commit() writes
     * synchronously, so the file is already empty when the caller's recreate() rebuilds the
     * screen.
     */
    private static synchronized void clearPreferences(Context context) {
        if (context == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.clear();
                editor.commit();
            }
        }
    }

    /**
     * A fresh initial activity is started because initial finishes itself when it opens this
     * screen, so nothing below this one on the back stack holds it.
     */
    private void returnToInitial() {
        Intent intent = new Intent(this, initial.class);
        startActivity(intent);
        finish();
    }

    static void clearSettings(Context context) {
        clearPreferences(context);
    }

    /**
     * Static entry point so the anonymous back callback can reach the private helper.
     */
    static void backToInitial(SettingActivity myself) {
        myself.returnToInitial();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settinglayout);

        // Display the fragment as the main content.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SettingsFragment prefsFragment = new SettingsFragment();
        // Replace runs on every create, so a fragment restored after recreate() is swapped for a
        // new one instead of stacking two.
        transaction.replace(R.id.settings_container, prefsFragment);
        transaction.commit();

        // Show the Up button in the action bar.
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);

        // setup behavior when press back-button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToInitial(SettingActivity.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // RESULT_CANCELED is set before leaving, and the item still falls through to the
                // superclass call.
                setResult(RESULT_CANCELED);
                returnToInitial();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferencesetting, rootKey);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key, which clear() can report on newer platform versions, names no preference
            // and is ignored.
            if (key == null) return;
            try {
                if (sharedPreferences != null) {
                    boolean checked;
                    // special setting: RESET (clear settings)
                    if (key.equals("reset")) {
                        // Reset acts only when it turns true; clear() removes the reset key as
                        // well, so the recreated screen no longer finds it stored.
                        checked = sharedPreferences.getBoolean(key, false);
                        if (checked) {
                            if (getActivity() != null) {
                                clearSettings(getActivity());
                                getActivity().recreate();
                            }
                            return;
                        }
                    } else if (key.equals("b_show_treasure_chest")) {
                        // These fallbacks apply only to a missing key: the treasure-chest and week
                        // flags fall back to true, the fire flag to false.
                        checked = sharedPreferences.getBoolean(key, true);
                        AppSettings.showTreasureChest = checked;
                    } else if (key.equals("b_show_fire")) {
                        checked = sharedPreferences.getBoolean(key, false);
                        AppSettings.showFire = checked;
                    } else if (key.equals("isWeek_show")) {
                        checked = sharedPreferences.getBoolean(key, true);
                        AppSettings.applyWeek = checked;
                    } else {
                        // the preference value is changed
                        Preference preference = findPreference(key);
                        if (preference != null) {
                            if (preference instanceof EditTextPreference) {
                                // Only lucky_string mirrors its text into the summary; other text
                                // preferences keep their XML summary.
                                if (key.equals("lucky_string")) {
                                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                                    editTextPreference.setSummary(editTextPreference.getText());
                                }
                            } else if (preference instanceof ListPreference) {
                                if (key.equals("clock_type")) {
                                    // update summary
                                    ListPreference listPreference = (ListPreference) preference;
                                    String value = listPreference.getValue();
                                    // The list stores an entry index as a string, so value "3"
                                    // shows the fourth name of clock_type_entries; a non-numeric
                                    // value throws and is only printed by the outer catch.
                                    int clockType = Integer.parseInt(value);
                                    String clockTypeName = getClockTypeName(clockType);
                                    listPreference.setSummary(getString(R.string.set_clock_type) + ": " + clockTypeName);
                                }
                            }
                        }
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
                    // Registered here and removed in onStop, so change callbacks arrive only while
                    // the fragment is started.
                    prefs.registerOnSharedPreferenceChangeListener(this);
                    // update summary
                    EditTextPreference editTextPreference = findPreference("lucky_string");
                    if (editTextPreference != null) {
                        // Uses the introduction string as the summary until a lucky_string is
                        // stored.
                        String letters = prefs.getString("lucky_string", getString(R.string.introduction));
                        editTextPreference.setSummary(letters);
                    }
                    ListPreference listPreference = findPreference("clock_type");
                    if (listPreference != null) {
                        // A clock_type with no key or no stored value is treated as broken state:
                        // every preference is wiped and the activity recreated, returning before
                        // any summary is set.
                        if (!listPreference.hasKey() || null == listPreference.getValue()) {
                            if (getActivity() != null) {
                                clearSettings(getActivity());
                                getActivity().recreate();
                            }
                            return;
                        }
                        try {
                            String clockTypeName = getClockTypeName(Integer.parseInt(listPreference.getValue()));
                            listPreference.setSummary(getString(R.string.set_clock_type) + ": " + clockTypeName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse or lookup failure shows the exception message in place of a
                            // clock name.
                            listPreference.setSummary(getString(R.string.set_clock_type) + ": " + e.getLocalizedMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // unregister the preference change listener
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // Leaving the settings screen releases ClockWidget's resources and then asks the
            // widget to update through the UPDATE_CLOCKWIDGET broadcast.
            ClockWidget.releaseResources();
            ClockManager.sendUpdateBroadcast(getActivity());
        }

        /**
         * Returns null when the array is empty or the lookup throws, e.g. an index past the last
         * entry; the exception is printed.
         */
        private String getClockTypeName(int clockType) {
            String name = null;
            try {
                String[] types = getResources().getStringArray(R.array.clock_type_entries);
                if (types != null && types.length != 0)
                    name = types[clockType];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return name;
        }
    }

}
