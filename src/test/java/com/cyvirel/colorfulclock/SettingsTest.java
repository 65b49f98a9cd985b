/*
 * Exercises both settings screens against the same default shared preferences: the androidx
 * SettingActivity with its SettingsFragment, and the SettingFragment activity built on framework
 * preferences. Edits go through the preference objects, so the screens' handlers refresh
 * summaries, AppSettings flags and stored values. Leaving a screen starts initial and redraws the
 * dial of any placed widget, and blankWidget lets a test see that redraw. The reset check box
 * wipes the values, and the recreated screen writes the defaults back.
 */
package com.cyvirel.colorfulclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends ClockAppCase {

    /**
     * The androidx screen puts its fragment in settings_container, so it is looked up by that
     * container id.
     */
    private SettingActivity.SettingsFragment fragment(SettingActivity screen) {
        return (SettingActivity.SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** The widget's picture, blanked first so that only a new push can fill it. */
    private void blankWidget(int widgetId) {
        AppWidgetManager.getInstance(app).updateAppWidget(widgetId, new RemoteViews(app.getPackageName(), R.layout.clock_widget));
    }

    /**
     * Samples x = 8 at mid-height 120 of the 240-pixel widget picture, near the rim and outside
     * the hands, and drops alpha for an RGB comparison.
     */
    private int widgetDial(int widgetId) {
        return widgetBitmap(widgetId).getPixel(8, 120) & 0xFFFFFF;
    }

    @Test
    public void settingsEditsShowInSummariesMainScreenAndWidget() {
        int widgetId = placeWidget();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(100);
        SettingActivity.SettingsFragment settings = fragment(controller.get());
        ListPreference type = settings.findPreference("clock_type");
        // The summary shows the entry for the current value: "Rose" before the change, "Sky" after
        // the value becomes "5".
        assertEquals("Clock type: Rose", type.getSummary().toString());

        // Values are set on the preference objects, which store them and refresh their summaries.
        type.setValue("5");
        assertEquals("Clock type: Sky", type.getSummary().toString());
        EditTextPreference lucky = settings.findPreference("lucky_string");
        lucky.setText("Lucky seven");
        assertEquals("Lucky seven", lucky.getSummary().toString());
        ((CheckBoxPreference) settings.findPreference("b_show_treasure_chest")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("b_show_fire")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("isWeek_show")).setChecked(false);
        // The check boxes change the static AppSettings flags at once, before the screen is left.
        assertFalse(AppSettings.showTreasureChest);
        assertTrue(AppSettings.showFire);

        // Back returns to the main screen; leaving pushes the new dial to the widget.
        blankWidget(widgetId);
        // Back on this screen starts the main screen rather than only finishing.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(initial.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        // The dispatcher finishes the screen but does not move its lifecycle; pause and stop do
        // that, and idle lets the widget update run.
        controller.pause().stop();
        idle(100);
        // assertColour allows up to 3 per channel for rounding, so the pushed dial must be the
        // type 5 colour.
        assertColour(0x81D4FA, widgetDial(widgetId));

        initial screen = launch().get();
        assertEquals("Lucky seven", ((TextView) screen.findViewById(R.id.intro)).getText().toString());
        // With the week turned off, the date loses its " w" suffix, which MainScreenTest matches
        // as "w\d+".
        assertFalse(((TextView) screen.findViewById(R.id.txt_date)).getText().toString().contains(" w"));
    }

    @Test
    public void resetOnEitherSettingsScreenWipesValuesAndShowsDefaults() {
        // No clock animates here, and recreating a screen needs its first frame at once.
        ShadowChoreographer.setPaused(false);
        // The values differ from the defaults, so the reset has something to wipe.
        prefs().edit().putString("clock_type", "5").putString("lucky_string", "Lucky seven").commit();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        ((CheckBoxPreference) fragment(controller.get()).findPreference("reset")).setChecked(true);
        // Gives the reset time to recreate the screen, and the new screen writes its defaults
        // back.
        idle(100);
        // The recreated screen writes its defaults back.
        assertEquals(app.getString(R.string.introduction), prefs().getString("lucky_string", null));
        assertEquals("0", prefs().getString("clock_type", null));
        // The reset flag is stored as false again, so the next opening does not wipe the values
        // again.
        assertFalse(prefs().getBoolean("reset", true));

        prefs().edit().putString("clock_type", "5").putString("lucky_string", "Lucky seven").commit();
        // Despite its name, SettingFragment is built as an activity, and its preferences are the
        // framework android.preference classes.
        SettingFragment older = Robolectric.buildActivity(SettingFragment.class).setup().get();
        ((android.preference.CheckBoxPreference) older.findPreference("reset")).setChecked(true);
        idle(100);
        assertEquals(app.getString(R.string.introduction), prefs().getString("lucky_string", null));
        assertEquals("0", prefs().getString("clock_type", null));
    }

    @Test
    public void olderSettingsScreenEditsTheSamePreferencesAndPushesToWidget() {
        int widgetId = placeWidget();
        ActivityController<SettingFragment> controller = Robolectric.buildActivity(SettingFragment.class).setup();
        SettingFragment older = controller.get();
        ((android.preference.ListPreference) older.findPreference("clock_type")).setValue("5");
        android.preference.EditTextPreference lucky = (android.preference.EditTextPreference) older.findPreference("lucky_string");
        lucky.setText("Lucky seven");
        assertEquals("Lucky seven", lucky.getSummary().toString());
        ((android.preference.CheckBoxPreference) older.findPreference("isWeek_show")).setChecked(false);
        // The older screen updates the same static flag as the androidx screen.
        assertFalse(AppSettings.applyWeek);
        // Both screens write to the same default shared preferences.
        assertEquals("Lucky seven", prefs().getString("lucky_string", null));

        blankWidget(widgetId);
        // Up on the older screen starts the main screen, like back on the androidx screen.
        shadowOf(older).clickMenuItem(android.R.id.home);
        assertEquals(initial.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(older.isFinishing());
        // Here pausing alone is enough for the widget push that idle then lets run.
        controller.pause();
        idle(100);
        assertColour(0x81D4FA, widgetDial(widgetId));

        older = Robolectric.buildActivity(SettingFragment.class).setup().get();
        // The older activity handles back through its own onBackPressed, which also starts the
        // main screen.
        older.onBackPressed();
        assertEquals(initial.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(older.isFinishing());
        // The fire option is present on the older screen as well.
        assertNotNull(older.findPreference("b_show_fire"));
    }
}
