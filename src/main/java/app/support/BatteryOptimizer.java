/*
 * Prompts the user to exempt the app from battery optimizations. requestBatteryWhitelist returns
 * quietly unless the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission is granted and PowerManager
 * reports that the package is not yet exempt; only then does it call showBatteryWhitelistDialog.
 * The dialog is skipped while the shared AppSettings.hasShownWhiteDialog flag is true. Either
 * button sets that flag, and the positive button also writes it to the default shared preferences,
 * which AppSettings.loadPreferences reads back. It then opens the system exemption request screen.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.cyvirel.colorfulclock.R;

import app.util.AppSettings;

public abstract class BatteryOptimizer {

    /**
     * Asks the user to exempt the app from battery optimizations when it is not exempt yet.
     */
    public static synchronized void requestBatteryWhitelist(final Activity activity) {
        // The class lock covers only these checks. The dialog itself is queued to the UI thread
        // and shown after this method returns.
        if (null == activity) {
            return;
        }

        try {
            // The system exemption request needs this permission, so without it the method only
            // logs and returns.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_DENIED) {
                Log.e("ColorfulClock", "error: REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is PERMISSION_DENIED.");
                return;
            }

            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (null == pm) {
                return;
            }
            // The dialog is offered only when the package is not already exempt.
            if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                showBatteryWhitelistDialog(activity);
            }
        } catch (Exception e) {
            // Exceptions from the checks are printed and swallowed, so callers never see a
            // failure.
            e.printStackTrace();
        }

    }

    private static void showBatteryWhitelistDialog(final Activity activity) {
        if (null == activity) {
            return;
        }
        // The flag becomes true when either button is tapped, or it is restored from preferences
        // by AppSettings.loadPreferences.
        if (AppSettings.hasShownWhiteDialog) {
            Log.d("ColorfulClock", "bypass! no show dialog when hasShownWhiteDialog==true.");
            return;
        }

        // Building and showing the dialog must happen on the UI thread, so the caller may be on
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.str_solve_clock_stop_setting1_simple) + '\n' + activity.getString(R.string.str_solve_clock_stop_setting2));
                builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sets the flag only in memory for this process; it is not written
                        // to preferences, so after a restart loadPreferences reads false for this
                        // case.
                        AppSettings.hasShownWhiteDialog = true;
                    }
                });
                builder.setPositiveButton(R.string.str_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.hasShownWhiteDialog = true;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                editor.putBoolean("preference_name_show_white_dialog", AppSettings.hasShownWhiteDialog);
                                // commit writes synchronously on the UI thread, and its boolean
                                // result is ignored.
                                editor.commit();
                            }
                        }

                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        if (null == pm) {
                            return;
                        }
                        // Exemption is checked again because it may have been granted elsewhere
                        // between the first check and the tap.
                        if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The package: URI tells the system request screen which app to
                            // exempt.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }
                });
                builder.create().show();
            }
        });
    }
}
