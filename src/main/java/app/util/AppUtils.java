/*
 * Static helpers shared across activities: an orientation check, a version lookup, a network
 * check, toasts, and two dialogs. Both dialog helpers build and show their AlertDialog inside
 * runOnUiThread, although showAboutDialog builds its TextView on the calling thread first.
 * showAboutDialog relies on getVersionName, which falls back to "0.0" when the package lookup
 * fails. showShortToast forwards to showToast with the short duration.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cyvirel.colorfulclock.R;

public abstract class AppUtils {
    public static boolean isFinishingOrPortrait(Activity activity) {
        // A null or finishing activity also counts as true. Only a live activity whose orientation
        // is not portrait gives false.
        return null == activity || activity.isFinishing() || (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public static String getVersionName(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String ver;
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException | NoSuchMethodError e) {
            e.printStackTrace();
            ver = "0.0";
        }
        return ver;
    }

    /**
     * Offers to open the developer's page on Google Play.
     */
    public static void showMoreAppsDialog(final Activity activity) {
        if (null == activity || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String moreApps = activity.getString(R.string.goto_google_play);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(moreApps);
                builder.setNeutralButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.str_ok_goto_more_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page in whichever app handles the VIEW intent.
                        // FLAG_ACTIVITY_NEW_TASK starts it in a task separate from this activity.
                        Intent intentRate = new Intent(Intent.ACTION_VIEW);
                        intentRate.setData(Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789"));
                        intentRate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intentRate);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }


    public static final boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Scans every network the ConnectivityManager reports and returns true at the first
            // one in the CONNECTED state. A null array, an empty array, or networks in any other
            // state all give false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * About Box
     */
    public static final void showAboutDialog(final Activity activity) {
        if (activity == null) {
            return;
        }
        String versionName = getVersionName(activity);
        String aboutBoxText = "v" + versionName + '\n' + activity.getString(R.string.app_name) + ".\n" +
                activity.getString(R.string.author_copyright) + '\n' +
                activity.getString(R.string.email) + "\n\n" +
                activity.getString(R.string.ad_desc) + "\n\n" +
                activity.getString(R.string.str_solve_clock_stop_setting1) + '\n' +
                activity.getString(R.string.str_solve_clock_stop_setting2) + "\n\n";

        final TextView textView = new TextView(activity);
        // Padding values are in pixels, not dp, so the visible spacing changes with screen
        // density.
        textView.setPadding(50, 50, 50, 50);
        textView.setTypeface(null, Typeface.BOLD);
        // Only email addresses in the text become tappable links.
        textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        textView.setText(aboutBoxText);
        textView.setTextAppearance(android.R.style.TextAppearance_Medium);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The TextView built above becomes the dialog's body; the title and icon come from
                // resources.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.menu_about)
                        .setIcon(R.drawable.ic_launcher)
                        .setView(textView)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        });
    }


    public static void showShortToast(Context context, String msg) {
        showToast(context, false, msg);
    }

    @SuppressWarnings("SameParameterValue")
    public static void showToast(Context context, boolean isLong, String msg) {
        if (context == null) {
            return;
        }
        try {
            // Null, empty or whitespace-only messages show nothing.
            if (msg != null && !msg.trim().isEmpty()) {
                Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
