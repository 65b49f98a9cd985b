/*
 * Foreground service that keeps the home-screen clock widget ticking. On a real start it registers
 * a receiver for screen, time, battery and widget broadcasts and runs a one-second Timer that
 * calls ClockWidget.refreshWidget. It also keeps re-arming an AlarmManager alarm that starts the
 * service again. The static isServiceRunning flag is set in onStartCommand and cleared in
 * stopWidgetService, and duplicate starts are ignored in between. Most paths first check
 * ClockWidget.enabled, ClockWidget.released and AppSettings.screenOff, then stop the service or
 * only schedule an alarm when the widget should not tick.
 */
package com.cyvirel.colorfulclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.AppSettings;
import app.util.AppUtils;
import app.util.NotificationHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service {
	/**
	 * Binder with no methods; a binding client gets only this handle.
	 */
	private final IBinder binder = new LocalBinder();
	private ClockUpdateReceiver clockReceiver;
	private Timer timer;
	private TimerTask timerTask;
	public static boolean isServiceRunning = false;
	/**
	 * Counts consecutive idle alarm requests to stretch the alarm delay; any non-idle request
	 * resets it.
	 */
	private int idleCount = 0;

	private void startForegroundNotification() {
		// show an icon in the status bar as foreground service	
		Notification notification = NotificationHelper.showHiddenNotification(WidgetService.this, "", "", false);
		if (notification != null) {
			// Android 10 and later also get the special-use service type; when the helper returns
			// no notification, startForeground is not called.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				//for android 10/Q:
				startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(101, notification);         
            }		
		}
	}
	
	/**
	 * Returns true only when a start request was issued; each gate (widget not enabled, updates
	 * released, service already running, screen off) returns false without starting.
	 */
	public static synchronized boolean startWidgetService(Context context, String caller) {
		if (!ClockWidget.enabled)
			return false;
		if (ClockWidget.released)
			return false;	
		if (isServiceRunning)
			return false;		
		if (AppSettings.screenOff)
			return false; 		
		try {
			ContextCompat.startForegroundService(context, new Intent(context,
	                WidgetService.class));		
			return true;
		} catch (Exception e) {
			e.printStackTrace();

			// An exception from the start request is shown as a short toast and reported as false.
			AppUtils.showShortToast(context, "error:" + e.getLocalizedMessage());

			return false;
		}			
	}
	
	/**
	 * Repeat calls return at once because the flag is cleared first; clockReceiver is nulled in
	 * finally, so a failed unregister is not tried again.
	 */
	private synchronized void stopWidgetService() {            
		if (!isServiceRunning)
			return;
		// set flag as false to prevent being rebuilt	
		isServiceRunning = false;	
		// Timers are cancelled before stopSelf so no further ticks are queued against a stopping
		// service.
		cancelTimers();
		stopSelf();		
		try {				
			if (this.clockReceiver != null)
				unregisterReceiver(clockReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.clockReceiver = null;
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so both fields are nulled and startTimer builds
	 * new instances.
	 */
	private synchronized void cancelTimers() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}		
	}
	
	private void startTimer() {
		if (!ClockWidget.enabled) return;
		if (ClockWidget.released) return;
		// With the screen off no Timer is created; an idle alarm is set instead.
		if (AppSettings.screenOff) {
			scheduleAlarm(getBaseContext(), true, true);
			return;
		}
		// One Timer per service: while one runs, repeated calls such as those from every received
		// broadcast do nothing.
		if (this.timer != null) return;
		if (this.timer == null) {
			this.timer = new Timer();
		}
		if (this.timerTask == null) {
			this.timerTask = new ClockTickTask();
		}

		if (this.timer != null) {
			// The first tick runs immediately, then one every 1000 ms at fixed rate.
			this.timer.scheduleAtFixedRate(this.timerTask, 0, 1000L);
		}
	}

	public void scheduleAlarm(Context ctx, boolean bSchedule, boolean idle) {
		if (!ClockWidget.enabled) {
			stopWidgetService();
			return;
		}
		if (ClockWidget.released) {
			stopWidgetService();
			return;
		}
		// The first five idle requests in a row get 60 s and the sixth onward 600 s, e.g. count 5
		// gives 60 and 6 gives 600; reaching 1000 folds back to 6, keeping 600 s without further
		// growth, and a non-idle request uses 30 s.
		if (!idle)
			this.idleCount = 0;
		else {
			this.idleCount++;
			if (this.idleCount >= 1000)
				this.idleCount = 6;
		}
		int scheduleSeconds;
		// With bSchedule false only the stop checks and the counter take effect.
		if (bSchedule) {
			if (idle)
				scheduleSeconds = this.idleCount <= 5 ? 60: 600;
			else 
				scheduleSeconds = 30;			

			Calendar calendar = Calendar.getInstance();	
			calendar.add(Calendar.SECOND, scheduleSeconds);
			AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
				// so each set() replaces the pending alarm rather than adding one; RTC alarms do
				// not wake a sleeping device.
				PendingIntent pi = PendingIntent.getForegroundService(ctx, 0, new Intent(ctx, WidgetService.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
			}
		}
	}	

	static void restartTimer(WidgetService myService) {
		myService.startTimer();
	}

	static void stopFromReceiver(WidgetService myService) {
		myService.stopWidgetService();
	}

	//[ private classes ============================================================================
	public class LocalBinder extends Binder {
	}
	
	// receives screen, time and widget broadcasts
	private class ClockUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (intent.getAction() == null) return;
			
			// Checked before any action, so a released widget stops the service whatever broadcast
			// arrives.
			if (ClockWidget.released) {
				stopFromReceiver(WidgetService.this);
				return;
			}
									
			// stop when the widget is disabled
			if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {			
				stopFromReceiver(WidgetService.this);
				return;
			}		

			// stop when the screen turns off
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				stopFromReceiver(WidgetService.this);
				ClockWidget.registerScreenReceiver(WidgetService.this);
				return;
			}

			AppSettings.isScreenOn(context);
			// Any other action (time tick, screen on, battery, widget update, the app's own
			// update) restarts the service if needed, pushes the alarm 30 s ahead and makes sure
			// the timer runs.
			if (!isServiceRunning)
				startWidgetService(getBaseContext(), getClass().getName()
						+ "-UpdateClockWidget");					
			
			scheduleAlarm(context, true, false);			

			restartTimer(WidgetService.this);	
		}

	}		
	
	// this timer task is updating clock on widget once a second
    private class ClockTickTask extends TimerTask {
        @Override
        public void run() {
			// Runs on the Timer's background thread once a second.
			Context ctx = getBaseContext();
			if (ctx == null) return;
			if (!ClockWidget.enabled) {
				stopFromReceiver(WidgetService.this);
				return;
			}
			if (ClockWidget.released) {
				stopFromReceiver(WidgetService.this);
				return;
			}
			if (AppSettings.screenOff) {
				stopFromReceiver(WidgetService.this);		
				ClockWidget.registerScreenReceiver(getBaseContext());
				return;
			}
			ClockWidget.refreshWidget(getBaseContext());
			if (!isServiceRunning)
				startWidgetService(getBaseContext(), "WidgetService-UpdateClockWidget");				

			// On every tenth wall-clock second the 30 s alarm is moved again, e.g. at second 50 to
			// about 80, then at 60 to about 90, so it fires only after ticking has stopped for
			// about 30 s.
			if (System.currentTimeMillis() / 1000 % 10 == 0) {
				scheduleAlarm(getBaseContext(), true, false);
			}			
        }
    }	
	//] private classes ============================================================================			

	//[ override methods ===============================================			
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// show an icon in the status bar as foreground service	
		startForegroundNotification();
	}
	
    public void onDestroy() {		
        Log.d("ColorfulClock", "116: Service onDestroy(): call System.gc()");
    	System.gc();
    	// A stop by the system skips stopWidgetService, so its timer, receiver and flag go here.
    	stopWidgetService();
    	
    	// Runs after stopWidgetService has removed this service's own receiver.
    	if (!ClockWidget.released && ClockWidget.enabled)
    		ClockWidget.registerScreenReceiver(this);
    	
    	super.onDestroy();
    }
    
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// prevent duplicated receiver
		if (isServiceRunning) {
			Log.d("ColorfulClock", "112 onStartCommand(): bypass. isServiceRunning==true."); 
			return START_NOT_STICKY;
		}
		
		// enabled is re-read from the placed widgets on each real start, and the flag blocks later
		// onStartCommand calls until stopWidgetService clears it.
		synchronized(this) {
			// set flag as true to prevent being rebuilt	
			isServiceRunning = true;	
			ClockWidget.enabled = ClockWidget.hasPlacedWidget(this);
		}
		
		try {			
			// A receiver left from an earlier start is removed before the new one is registered,
			// so only one is active.
			if (clockReceiver != null) {								
				getBaseContext().unregisterReceiver(clockReceiver);
				clockReceiver = null;
			}			
			
			clockReceiver = new ClockUpdateReceiver();
			IntentFilter filter = new IntentFilter();        			
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);        			
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);			
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			filter.addAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
			filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
			filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
			filter.addAction(ClockManager.UPDATE_CLOCKWIDGET);
			// RECEIVER_NOT_EXPORTED delivers only system broadcasts and this app's own; a failed
			// registration leaves clockReceiver null, and the timer still starts.
			getBaseContext().registerReceiver(clockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} catch (Exception e) {
			e.printStackTrace();	
			clockReceiver = null;
		}

		startTimer();
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Restarting the service if it is removed. 
		if (!ClockWidget.released && ClockWidget.enabled) {
			ClockWidget.registerScreenReceiver(this);
			this.scheduleAlarm(this, true, false);
		}
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(int level) {
		// Every trim level arms a non-idle 30 s alarm, which also resets the idle count, or stops
		// the service if the widget is disabled or released.
		this.scheduleAlarm(this, true, false);
		super.onTrimMemory(level);
	}
	//] override methods ===============================================			
}
