package com.cyvirel.colorfulclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: places one clock widget as a home screen does, opens the launcher activity, lets the
 * clock tick, writes target/start-main.png and target/start-widget.png and prints what the main
 * screen shows. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The clock animates without end; frames then wait for the clock that idleFor advances.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);

        // A home screen enables the provider, then asks it to update the placed widget.
        new ClockWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int widgetId = shadowOf(widgets).createWidget(ClockWidget.class, R.layout.clock_widget);
        ImageView widgetImage = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.analogClock1);
        Bitmap widgetBitmap = ((BitmapDrawable) widgetImage.getDrawable()).getBitmap();
        write(widgetBitmap, "start-widget.png");

        // The launcher starts the activity that the manifest names for MAIN / LAUNCHER.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int frame = 0; frame < 125; frame++) // two seconds, a frame at a time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        write(shot, "start-main.png");

        System.out.println("digital time: " + text(activity, R.id.txt_digitalClock));
        System.out.println("date:         " + text(activity, R.id.txt_date));
        System.out.println("lucky text:   " + text(activity, R.id.intro));
        System.out.println("wrote target/start-main.png and target/start-widget.png");
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
