package com.cyvirel.colorfulclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.util.AppSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Shared set-up: the app keeps its state in static fields, which outlive one test in Robolectric's
 * class loader, so each test starts from the values a fresh process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClockAppCase {
    protected Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // The clock animates without end; frames then wait for the clock that idleFor advances.
        ShadowChoreographer.setPaused(true);
        ClockWidget.enabled = false;
        ClockWidget.released = false;
        ClockWidget.releaseResources();
        ClockWidget.unregisterScreenReceiver(app);
        WidgetService.isServiceRunning = false;
        AppSettings.showTreasureChest = true;
        AppSettings.showFire = false;
        AppSettings.applyWeek = true;
        AppSettings.hasShownWhiteDialog = false;
        AppSettings.luckyString = "";
        AppSettings.screenOff = false;
        ClockManager.setClockType(app, 0);
        ClockManager.isEightMode = false;
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The launcher's start of the main screen, with time to lay out and tick. */
    protected ActivityController<initial> launch() {
        ActivityController<initial> controller = Robolectric.buildActivity(initial.class).setup();
        idle(400);
        return controller;
    }

    /** Runs the main thread for that long, a frame at a time, as a device would. */
    protected static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A home screen enables the provider, then asks it to update the new widget. */
    protected int placeWidget() {
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.clock_widget);
    }

    protected ImageView widgetImage(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.analogClock1);
    }

    protected Bitmap widgetBitmap(int widgetId) {
        return ((BitmapDrawable) widgetImage(widgetId).getDrawable()).getBitmap();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Equal colours, but for the rounding of a half-transparent picture. */
    protected static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 3);
    }

    /** Every text that a view tree shows, one after another. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
