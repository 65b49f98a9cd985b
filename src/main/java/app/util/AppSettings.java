/*
 * Holds app-wide settings in public static fields that other classes read and write directly.
 * loadPreferences copies them from the default shared preferences and passes the stored clock type
 * to ClockManager. Its fallbacks match the field initializers, except luckyString, which falls
 * back to a string resource. isScreenOn also caches the screen state in screenOff as a side
 * effect.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.cyvirel.colorfulclock.ClockManager;
import com.cyvirel.colorfulclock.R;

public abstract class AppSettings {
    public static boolean showTreasureChest = true;
    public static boolean showFire = false;
    public static boolean applyWeek = true;
    /**
     * BatteryOptimizer's dialog buttons set this flag, and loadPreferences restores it from
     * preferences.
     */
    public static boolean hasShownWhiteDialog = false;
    public static String luckyString = "";
    public static boolean screenOff;

    public static boolean isScreenOn(Context context) {
        if (context == null) return false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean interactive = powerManager.isInteractive();
        // screenOff is overwritten on every call, so it reflects only the most recent check.
        screenOff = !interactive;
        return interactive;
    }

    public static synchronized void loadPreferences(Context context) {
        if (context == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            boolean showTreasure = prefs.getBoolean("b_show_treasure_chest", true);
            boolean showFire = prefs.getBoolean("b_show_fire", false);
            boolean applyWeek = prefs.getBoolean("isWeek_show", true);
            // The clock type is stored as a string. A value that is not an integer makes parseInt
            // throw NumberFormatException, which leaves this method before any field is assigned.
            int clockType = Integer.parseInt(prefs.getString("clock_type", "0"));
            String lucky = prefs.getString("lucky_string", context.getString(R.string.introduction));
            boolean hasShown = prefs.getBoolean("preference_name_show_white_dialog", false);

            // All reads finish before any field is written, so a failure while reading leaves
            // every field unchanged.
            AppSettings.showTreasureChest = showTreasure;
            AppSettings.showFire = showFire;
            AppSettings.applyWeek = applyWeek;
            AppSettings.luckyString = lucky;
            AppSettings.hasShownWhiteDialog = hasShown;

            // The clock type goes to ClockManager rather than being kept in a field here.
            ClockManager.setClockType(context, clockType);
        }
    }
}
