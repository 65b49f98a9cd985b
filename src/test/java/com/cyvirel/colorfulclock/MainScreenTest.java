/*
 * Drives the launcher screen (initial) and the colour checker under Robolectric. Each test
 * launches a screen through the base class and acts through clicks, menu items, dialog buttons or
 * preferences. It then checks views, the next started intent, dialog text or stored preferences.
 * Native graphics mode lets dialPixel render a real picture and read its colours. Preferences are
 * written before launch(), because the screen reads them when it starts.
 */
package com.cyvirel.colorfulclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppSettings;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends ClockAppCase {
    /**
     * Matches a twelve-hour time with seconds and AM or PM, then a comma and any further text, for
     * example "09:05:07 PM," and what follows.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d [AP]M,.+";

    /**
     * Renders the laid-out view into a bitmap of its own size and masks off alpha, so the result
     * compares with 24-bit constants. The view needs a non-zero size, or createBitmap throws.
     */
    private static int dialPixel(View clock, int x, int y) {
        Bitmap picture = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(picture));
        return picture.getPixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void mainScreenShowsTheChosenDialTimeDateAndLuckyText() {
        // commit writes synchronously, so both values are stored before launch() builds the
        // screen.
        prefs().edit().putString("clock_type", "5").putString("lucky_string", "Lucky seven").commit();
        initial screen = launch().get();

        View clock = screen.findViewById(R.id.analogClock_init);
        // Clock type 5 puts this clock class on the main screen.
        assertTrue(clock instanceof CustomAnalogClock_drop);
        // Near the rim, outside every hand: the sky-blue dial of clock type 5.
        assertEquals(0x81D4FA, dialPixel(clock, 8, clock.getHeight() / 2));
        TextView digital = screen.findViewById(R.id.txt_digitalClock);
        assertTrue(digital.getText().toString().matches(TIME));
        assertTrue(((TextView) screen.findViewById(R.id.txt_date)).getText().toString()
                .matches("\\d{4}/\\d\\d/\\d\\d\\(.+\\) w\\d+"));
        TextView lucky = screen.findViewById(R.id.intro);
        assertEquals("Lucky seven", lucky.getText().toString());
        // A marquee TextView scrolls only while it is selected or focused, so selection keeps the
        // lucky text moving.
        assertTrue(lucky.isSelected());

        // The ticker writes the time again within a quarter second.
        digital.setText("");
        // idle steps 16 ms at a time, so 260 runs 17 frames, or 272 ms, just past the quarter
        // second.
        idle(260);
        assertTrue(digital.getText().toString().matches(TIME));
    }

    @Test
    public void tappingTheClockAsksForAlarmsOrOpensTheColourChecker() {
        initial screen = launch().get();
        screen.findViewById(R.id.analogClock_init).performClick();
        // With the default clock type, a tap on the clock asks the system for its alarm list.
        assertEquals("android.intent.action.SHOW_ALARMS", nextStarted().getAction());

        prefs().edit().putString("clock_type", "3").commit();
        // The clock type is read at launch, so a second screen is needed to see type 3.
        screen = launch().get();
        screen.findViewById(R.id.analogClock_init).performClick();
        assertEquals(colorchecker24.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void colourCheckerShowsTheTwentyFourPatchesAndBackCloses() {
        colorchecker24 chart = Robolectric.buildActivity(colorchecker24.class).setup().get();
        // The content frame's first child is the chart, and the chart's children are the rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, rows.getChildCount());
        View first = ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        // Row 3, column 5 is index 3 × 6 + 5 = 23, the last patch.
        View last = ((ViewGroup) rows.getChildAt(3)).getChildAt(5);
        // The background carries the alpha byte that onCreate adds.
        assertEquals(0xFF735244, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0xFF343434, ((ColorDrawable) last.getBackground()).getColor());

        chart.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(chart.isFinishing());
    }

    @Test
    public void aboutShowsVersionNameCopyrightMailAndHints() {
        initial screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_about);

        // The about box is an androidx dialog, not an android.app.AlertDialog, so it is taken as
        // the latest Dialog and cast.
        androidx.appcompat.app.AlertDialog about = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String text = textOf(about.getWindow().getDecorView());
        for (int id : new int[]{R.string.app_name, R.string.author_copyright, R.string.email, R.string.ad_desc,
                R.string.str_solve_clock_stop_setting1, R.string.str_solve_clock_stop_setting2}) {
            assertTrue(text.contains(app.getString(id)));
        }
        // textOf ends each TextView's text with a newline, so "v1.0\n" matches a text that ends
        // with the version name.
        assertTrue(text.contains("v1.0\n"));
    }

    @Test
    public void menuAlarmsStartsTheAlarmList() {
        initial screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_goto_alarm);
        assertEquals("android.intent.action.SHOW_ALARMS", nextStarted().getAction());
    }

    @Test
    public void menuSettingsOpensSettingsAndFinishesMainScreen() {
        initial screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_goto_setting);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStorePageOnOk() {
        initial screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_moreapp);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(dialog.getWindow().getDecorView()).contains(app.getString(R.string.goto_google_play)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started intent is read.
        idle(100);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the scheme is checked, not the rest of the store address.
        assertEquals("https", store.getData().getScheme());
    }

    @Test
    public void exitUpAndBackEachFinishTheScreen() {
        initial screen = launch().get();
        shadowOf(screen).clickMenuItem(R.id.action_exit);
        assertTrue(screen.isFinishing());

        // The earlier screen is finishing, so each exit path needs its own fresh launch.
        screen = launch().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        screen = launch().get();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void batteryPromptGoOpensTheSystemRequestAndIsRemembered() {
        shadowOf(app).grantPermissions("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        // The prompt appears only once a widget is placed, as the next test shows.
        placeWidget();
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        // Go stores the flag, which later runs load.
        assertTrue(prefs().getBoolean("preference_name_show_white_dialog", false));

        // Remembered: the next start asks no more.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batteryPromptCancelHidesItForThisRunOnlyAndNeedsAPlacedWidget() {
        shadowOf(app).grantPermissions("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        launch();
        // With the permission granted but no widget, the main screen asks nothing.
        assertNull("no widget placed", ShadowAlertDialog.getLatestAlertDialog());

        placeWidget();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        // Cancel sets only the static flag for this process and writes no preference.
        assertTrue(AppSettings.hasShownWhiteDialog);
        assertFalse(prefs().contains("preference_name_show_white_dialog"));

        // A new run loads the stored flag, which Cancel did not write.
        ShadowAlertDialog.reset();
        // Clearing the static flag stands for a new process, which starts from the stored value.
        AppSettings.hasShownWhiteDialog = false;
        launch();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerShowsOnlineAndIsHiddenOffline() {
        initial screen = launch().get();
        FrameLayout banner = screen.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // A non-zero height shows the ad view was laid out, not just added.
        assertTrue(banner.getChildAt(0).getHeight() > 0);

        // A null active network makes the next screen treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = launch().get();
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view_container).getVisibility());
    }
}
