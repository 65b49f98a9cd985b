/*
 * Checks the home-screen widget and WidgetService from outside. A placed widget shows a 240-pixel
 * clock picture centred at (120, 120), and the tests sample its pixels at angles measured
 * clockwise from twelve o'clock to test hands, flames and the dial. The service tests cover its
 * foreground notification, its once-a-second redraw and its response to screen off and on. They
 * also cover the alarm intervals it schedules and the static flags that decide whether
 * startWidgetService starts anything.
 */
package com.cyvirel.colorfulclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.util.AppSettings;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends ClockAppCase {

    @Test
    public void placedWidgetShowsTheClockAndATapOpensTheMainScreen() {
        int widgetId = placeWidget();
        Bitmap clock = widgetBitmap(widgetId);
        // A 240-pixel picture puts the centre at 120, which along and the rim samples depend on.
        assertEquals(240, clock.getWidth());
        // Rim sample of the default dial, with a small tolerance for rounding.
        assertColour(0xE57373, clock.getPixel(8, 120) & 0xFFFFFF);
        // Placing the widget also asks for WidgetService.
        assertTrue("the service is asked for", shadowOf(app).getNextStartedService().getComponent()
                .getClassName().equals(WidgetService.class.getName()));

        widgetImage(widgetId).performClick();
        assertEquals(initial.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The picture's pixel at distance r from the centre along a hand turned by degrees. */
    private static int along(Bitmap clock, double degrees, int r) {
        // Degrees run clockwise from twelve o'clock.
        double angle = Math.toRadians(degrees);
        // y is taken from 120 because bitmap y grows downward; for example 90 degrees and r = 80
        // give pixel (200, 120).
        return clock.getPixel((int) Math.round(120 + r * Math.sin(angle)), (int) Math.round(120 - r * Math.cos(angle))) & 0xFFFFFF;
    }

    @Test
    public void minuteHandIsLongerThanTheHourHandAndCentred() {
        Calendar before, after;
        Bitmap clock;
        // Redraws until the minute is the same before and after drawing, so the angles below match
        // the picture; resources are released before each pass.
        do {
            ClockWidget.releaseResources();
            before = Calendar.getInstance();
            clock = widgetBitmap(placeWidget());
            after = Calendar.getInstance();
        } while (before.get(Calendar.MINUTE) != after.get(Calendar.MINUTE));
        // Seconds move the minute hand: 10:30:30 gives minute 30.5, or 183 degrees. hour is then
        // 10.508, and × 30 gives 315.25 degrees; hours past 12 wrap through sin and cos.
        double minute = after.get(Calendar.MINUTE) + after.get(Calendar.SECOND) / 60.0;
        double hour = after.get(Calendar.HOUR_OF_DAY) + minute / 60.0;

        // The minute picture reaches 90 px from the centre; the hour picture 60.
        assertColour(0x000000, along(clock, minute * 6, 80));
        assertNotEquals(0x1A237E, along(clock, hour * 30, 80));
        // At 30 px, along the minute angle, the hand's colour is still there, so the hand starts
        // at the centre.
        assertColour(0x000000, along(clock, minute * 6, 30));
    }

    @Test
    public void afterNoonTheNextFlameToGoOutFades() {
        // 15:50 here: flames 4 to 12 burn, and 4, out at 16:00, is nearly gone.
        int now = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset is in minutes so that UTC plus the offset reads 15:50, kept within −720 to
        // 719. For example, now = 480 (08:00 UTC) gives 950 − 480 + 720 = 1190, which after − 720
        // is 470, or GMT+07:50.
        int offset = Math.floorMod(15 * 60 + 50 - now + 720, 1440) - 720;
        TimeZone zone = TimeZone.getDefault();
        // currentTimeMillis counts from UTC midnight, so now is the UTC minute of the day, and the
        // custom GMT±hh:mm zone moves local time to 15:50.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            // Fire is turned on and the chest is turned off, so only flames are drawn near the
            // rim.
            prefs().edit().putBoolean("b_show_fire", true).putBoolean("b_show_treasure_chest", false).commit();
            Bitmap clock = widgetBitmap(placeWidget());
            // Half a second-hand step beside each flame's middle, where no hand reaches.
            int fading = along(clock, 123, 96), burning = along(clock, 153, 96);
            // At 123 and 153 degrees, 3 degrees past the 4 and 5 o'clock positions at 120 and 150,
            // the fading flame's low (blue) byte must be more than 20 above the burning one's.
            assertTrue(Integer.toHexString(fading) + " " + Integer.toHexString(burning),
                    (fading & 0xFF) > (burning & 0xFF) + 20);
        } finally {
            // Restored in finally, so a failed assertion cannot leave the altered zone for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void drawingFailureShowsTheRemovedPicture() {
        // A dial that can't be loaded leaves the clock with no size to draw.
        prefs().edit().putString("clock_type", "-1").commit();
        // Type −1 makes drawing fail, so the widget gets the fallback picture.
        int widgetId = placeWidget();
        ImageView image = widgetImage(widgetId);
        assertEquals(R.drawable.content_remove, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serviceNotifiesRedrawsEverySecondAndStopsWithTheScreen() throws Exception {
        int widgetId = placeWidget();
        // create() alone must post the foreground notification.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        // Tapping the notification opens the main screen.
        assertEquals(initial.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        service.startCommand(0, 1);
        assertTrue(WidgetService.isServiceRunning);
        Bitmap first = widgetBitmap(widgetId);
        // Erases the current bitmap in place, so the rim check after the sleep passes only if the
        // service drew a new picture.
        first.eraseColor(0);
        Thread.sleep(1500);
        assertColour(0xE57373, widgetBitmap(widgetId).getPixel(8, 120) & 0xFFFFFF);

        // Turning the screen off stops the service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(WidgetService.isServiceRunning);

        // The widget's screen receiver brings the service back when the screen turns on.
        shadowOf(app).clearStartedServices();
        // clearStartedServices above empties the record, so the service read below comes from this
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmsComeBackAfterThirtySecondsOrAfterOneAndTenMinutesIdle() {
        placeWidget();
        WidgetService service = Robolectric.buildService(WidgetService.class).create().startCommand(0, 1).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The first call is not idle and waits 30 s. The next five idle calls wait 60 s each, and
        // the sixth idle call waits 600 s.
        long[] expected = {30, 60, 60, 60, 60, 60, 600};
        for (int call = 0; call < expected.length; call++) {
            long now = System.currentTimeMillis();
            service.scheduleAlarm(service, true, call > 0);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Rounding to whole seconds absorbs the time between reading now and scheduling.
            assertEquals(expected[call], Math.round((alarm.getTriggerAtMs() - now) / 1000.0));
            assertEquals(WidgetService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // It fires with the app in the background, where only a foreground start is allowed.
            assertTrue(shadowOf(alarm.operation).isForegroundService());
        }

        // With the main screen shown the service stops instead.
        ClockWidget.released = true;
        // With released set, scheduling stops the service instead of setting an alarm.
        service.scheduleAlarm(service, true, false);
        assertFalse(WidgetService.isServiceRunning);
    }

    @Test
    public void serviceStartsOnlyForAPlacedWidgetOutsideTheAppWithTheScreenOn() {
        ClockWidget.enabled = true;
        // Only this case meets every condition, and getNextStartedService consumes the service it
        // started.
        assertTrue(WidgetService.startWidgetService(app, "test"));
        assertNotNull(shadowOf(app).getNextStartedService());
        ClockWidget.released = true;
        assertFalse(WidgetService.startWidgetService(app, "test"));
        ClockWidget.released = false;
        AppSettings.screenOff = true;
        assertFalse(WidgetService.startWidgetService(app, "test"));
        AppSettings.screenOff = false;
        WidgetService.isServiceRunning = true;
        assertFalse(WidgetService.startWidgetService(app, "test"));
        WidgetService.isServiceRunning = false;
        ClockWidget.enabled = false;
        // With each condition broken in turn, every call returns false, and the null below shows
        // none of them started a service.
        assertFalse(WidgetService.startWidgetService(app, "test"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
