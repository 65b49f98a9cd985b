/*
 * Holds process-wide clock state and helpers that the widget, the settings screen and the main
 * activity share. It keeps the selected clock type, an index into resource arrays that stays 0
 * until setClockType accepts a value, and loadClockDrawable and chooseLayout both read it. It also
 * picks a drawable from the current second and AM/PM, and sends a broadcast asking ClockWidget to
 * update.
 */
package com.cyvirel.colorfulclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

public abstract class ClockManager {
	private static int clockType;
	public static boolean isEightMode = false;

	static Drawable loadClockDrawable(Context context) {
		if (context == null) return null;
		try {
			Resources res = context.getResources();
			// Copies each id of clock_drawable into an array, where a missing id reads as 0, and
			// recycles the TypedArray before returning the drawable at the clock-type index; a
			// null context or any exception yields null.
			TypedArray pics = res.obtainTypedArray(R.array.clock_drawable);
			if (pics != null) {
				int[] ids = new int[pics.length()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = pics.getResourceId(i, 0);
				pics.recycle();
				return ContextCompat.getDrawable(context, ids[getClockType()]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static final String UPDATE_CLOCKWIDGET = "com.cyvirel.colorfulclock.update_widget";
	
	public static int MinuteClockTickDrawable() {
		Calendar c = Calendar.getInstance();
		int second = c.get(Calendar.SECOND);
		int treasure, clover, money, snow, fire, sun, moon, star;
		treasure = R.drawable.gemstone_1f48ea;
		clover = R.drawable.four_leaf_clover_1f340a;
		money = R.drawable.dollar_sign_1f4b5;
        snow = R.drawable.snowflake_2744;
		star = R.drawable.christmas_star_100;
		moon = R.drawable.moon_1f31b;
        fire = R.drawable.fire_1f525a;
		sun = R.drawable.sun_with_face_1f31ea;
		// Even seconds up to 20 rotate gemstone (0-4), clover (6-10), dollar (12-14) and snowflake
		// (16-20); odd seconds and 22-59 use sun/fire in the morning and moon/star after noon,
		// e.g. 14 gives dollar, 7 before noon fire, 36 after noon moon.
		return (second <= 5 && second % 2 == 0) ? treasure :
			((second <= 10 && second % 2 == 0) ? clover :
				((second <= 15 && second % 2 == 0) ? money :
					((second <= 20 && second % 2 == 0) ? snow :
						(c.get(Calendar.AM_PM) == Calendar.AM ? 
				                     (second % 2 == 0 ? sun : fire) : 
						             (second % 2 == 0 ? moon : star))
						)
					)
				);		
	}
	
	/**
	 * Refreshes isEightMode as a side effect, true only for clock type 8; index 2 picks the in-app
	 * layout and any other index the widget layout.
	 */
	static int chooseLayout(Context context, int index) {		
    	if (ClockManager.getClockType() == 8)
    		isEightMode = true;
    	else isEightMode = false;

		if (index == 2) return R.layout.initial;
		else return R.layout.clock_widget;
	}

	static void sendUpdateBroadcast(Context ctx) {
		if (ctx == null) return;
		try {
			Intent intent = new Intent(ctx, ClockWidget.class);
			intent.setAction(ClockManager.UPDATE_CLOCKWIDGET);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call; a
			// cancelled one is only printed.
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void setClockType(Context context, int value) {
		String[] clockTypes = context.getResources().getStringArray(R.array.clock_type_entries);
		if (clockTypes == null || clockTypes.length == 0) return;
		// Only indices below the entry count are stored, e.g. with 5 entries a value of 5 is
		// ignored, and an empty array leaves the type unchanged.
		if (value >= clockTypes.length) return;
		ClockManager.clockType = value;			
	}

	public static int getClockType() {
		return clockType;
	}	

}
