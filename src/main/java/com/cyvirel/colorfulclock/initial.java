/*
 * In-app clock screen that shows an analog clock view, a digital time line refreshed every 250 ms,
 * the date with an optional week number, the lucky string and a banner. While it is in front,
 * ClockWidget.released is true, which blocks WidgetService from starting and makes its tick task
 * stop it. onStop sets released back to false, releases widget resources and restarts the service.
 * A Handler created in onStart drives a ClockTicker: onResume posts it, and onStop removes it and
 * drops the handler.
 */
package com.cyvirel.colorfulclock;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.support.BannerAds;
import app.support.BatteryOptimizer;
import app.util.AppSettings;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class initial extends AppCompatActivity {
    private ClockTicker ticker = new ClockTicker();
    private CustomAnalogClock_drop analogClock;
    private TextView digitalClockView;
    private String digitalTime;
    private TextView dateView;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss a,z", Locale.US);
    private Handler handler;

    private static String formatDate(boolean showWeek) {
        // Date in the device locale; with showWeek the week-of-year number is appended, e.g. week
        // 7 adds " w7".
        String res = new SimpleDateFormat("yyyy/MM/dd(EEE)", Locale.getDefault()).format(new Date());
        if (showWeek) {
            String weekstr = new SimpleDateFormat("w", Locale.getDefault()).format(new Date());
            return res + " w" + weekstr;
        } else return res;
    }

    private void updateDateView() {
        dateView = findViewById(R.id.txt_date);
        if (dateView != null) dateView.setText(formatDate(AppSettings.applyWeek));
    }

    private void openSettings() {
        openSettingActivity();
    }

    /**
     * Hands the clock back to the widget: released goes to false and the service is started unless
     * it already runs.
     */
    private void stopClockUpdates() {
        synchronized (this) {
            ClockWidget.released = false;
        }
        ClockWidget.releaseResources();
        if (!WidgetService.isServiceRunning)
            WidgetService.startWidgetService(this, getClass().getName());
	}

	private void openSettingActivity() {
        Intent intent = new Intent().setClass(this, SettingActivity.class);
        this.startActivity(intent);
        // This activity finishes when settings open; SettingActivity starts a new instance on the
        // way back.
        finish();
	}

	private void setupViews() {
        // Index 2 selects the in-app layout and also refreshes ClockManager.isEightMode.
        setContentView(ClockManager.chooseLayout(this, 2));
        analogClock = findViewById(R.id.analogClock_init);
        if (analogClock != null) {
            analogClock.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clock type 3 opens the color checker; every other type opens the
                            // alarm list.
                            if (ClockManager.getClockType() == 3)
                                openColorChecker();
                            else if (v != null) openAlarms(v.getContext());
                        }
                    }
            );
        }
        updateDateView();
        updateDigitalClock();
    }

    private void updateDigitalClock() {
        // Updates only while released is true, so a ticker run after onStop changes nothing.
        if (!ClockWidget.released) return;
        digitalTime = timeFormat.format(Calendar.getInstance().getTime());
        digitalClockView = findViewById(R.id.txt_digitalClock);
        if (digitalClockView != null) {
            digitalClockView.setText(digitalTime);
        }
    }

	protected void openColorChecker() {
		startActivityForResult(new Intent().setClass(this, colorchecker24.class), 0);
	}

	protected void openAlarms(Context context) {
        if (context == null) return;
		try {
	        // ACTION_SHOW_ALARMS needs an app that handles it; a failed start is only printed.
	        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);				 
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remain screen turned on
		Window win = getWindow();
        // Keeps the display on while this window is shown.
        if (win != null) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// Show the Up button in the action bar.
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

		// there is no periodically update on application
		ClockWidget.released = true;

        // check battery optimization
		boolean widgetPlaced = ClockWidget.hasPlacedWidget(this);
		// enabled is refreshed from whether a widget is placed, and battery whitelisting is
		// requested only in that case.
		ClockWidget.enabled = widgetPlaced;
		if (widgetPlaced) {
			BatteryOptimizer.requestBatteryWhitelist(this);
		}

        // Removes ClockWidget's screen receiver while this screen is in front.
        ClockWidget.unregisterScreenReceiver(this);

        // setup behavior when press back-button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
            case android.R.id.home:
            // Up and the exit item both just finish.
            case R.id.action_exit:
                finish();
                break;
	        case R.id.action_about:
				AppUtils.showAboutDialog(this);
				break;
			case R.id.action_goto_alarm:
                openAlarms(this);
                break;
			case R.id.action_goto_setting:
                openSettings();
                break;
	        case R.id.action_moreapp:
				AppUtils.showMoreAppsDialog(this);
				break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from stopped rebuilds the activity, so onCreate runs again and resets the
		// widget flags.
		recreate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// there is no periodically update on application
		ClockWidget.released = true;

        TextView introView = findViewById(R.id.intro);
        if (introView != null) {
            introView.setText(AppSettings.luckyString);
            introView.setSelected(true);
        }

        updateDigitalClock();
        // Clears any queued ticker before posting, so only one chain of updates runs.
        if (handler != null) {
            if (ticker == null)
                ticker = new ClockTicker();
            handler.removeCallbacksAndMessages(null);
            handler.post(ticker);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Created here because onStop discards it, so each start gets a fresh handler.
        if (handler == null)
            handler = new Handler();

        AppSettings.loadPreferences(this);

		// Runs before setupViews, with released already true from onCreate or onResume.
		ClockWidget.releaseResources();

		setupViews();

        // show the banner in the ad container
        BannerAds.showBanner(this, findViewById(R.id.ad_view_container), false);
	}

	@Override
	protected void onStop() {
		super.onStop();

        stopClockUpdates();

        if (handler != null) {
            // Removing the ticker and nulling the handler end the chain: a run already queued
            // finds no handler and does not repost.
            handler.removeCallbacks(ticker, null);
            handler = null;
        }

        Log.d("ColorfulClock", "300: call System.gc()");
    	System.gc();
	}

    private class ClockTicker implements Runnable {
        @Override
        public void run() {
            // Stops without reposting once released is false.
            if (!ClockWidget.released) return;
            refreshDigitalClock(initial.this);
            if (getHandler(initial.this) != null)
                getHandler(initial.this).postDelayed(this, 250L);
        }
    }

    static Handler getHandler(initial context) {
        return context.handler;
    }
    static void refreshDigitalClock(initial context) {
        context.updateDigitalClock();
    }
}
