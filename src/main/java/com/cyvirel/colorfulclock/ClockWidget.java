/*
 * Draws an analog clock view into one cached bitmap and pushes that image to every placed instance
 * of this widget, with a tap that opens the initial activity. All state is static and shared: the
 * enabled and released flags gate drawing, and clockView, bitmap and canvas are built lazily on
 * the first refresh and freed together. onEnabled sets enabled and draws, and onDisabled
 * unregisters the screen receiver, frees the cache and clears enabled. ScreenReceiver listens for
 * screen, time, battery and widget broadcasts and either starts WidgetService or unregisters
 * itself once that service reports it is running.
 */
package com.cyvirel.colorfulclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import app.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ClockWidget extends AppWidgetProvider {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d HH:mm:ss E", Locale.US);

    // Guarded by the synchronized registerScreenReceiver/unregisterScreenReceiver.
    private static ScreenReceiver receiver;
    /**
     * Set by onEnabled and cleared by onDisabled; refreshWidget and registerScreenReceiver do
     * nothing while it is false.
     */
    public static boolean enabled = false;
    /**
     * onEnabled resets this to false; while it is true, refreshWidget draws nothing and
     * ScreenReceiver unregisters itself on its next broadcast.
     */
    public static boolean released = false;

    // Drawing resources reused across widget refreshes.
    private static CustomAnalogClock_drop clockView;
    /**
     * Sized once from the dial, so it keeps its first size until releaseResources nulls it; at
     * ARGB_8888 a 400x400 dial takes 400*400*4 = 640,000 bytes.
     */
    private static Bitmap bitmap;
    private static Canvas canvas;

    /**
     * Checks if the clock widget is placed on the screen at least once.
     * @param context The context.
     * @return true if the widget is placed, false otherwise.
     */
    public static boolean hasPlacedWidget(Context context){
        if (context == null) {
            return false;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager == null){
            Log.e("ColorfulClock", "ClockWidget: bypass! appWidgetManager == null.");
            return false;
        }

        // The widget counts as placed when the host reports at least one id for this provider, so
        // {17} gives true and an empty array gives false.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidget.class));
        if(appWidgetIds == null || appWidgetIds.length == 0){
            Log.d("ColorfulClock", "bypass: No ClockWidget is placed.");
            return false;
        }

        return true;
    }
    /**
     * Releases the cached drawing resources.
     */
    public static synchronized void releaseResources(){
        if(clockView != null){
            clockView = null;
        }

        if(bitmap != null){
            // The isRecycled check keeps an already recycled bitmap from being recycled a second
            // time.
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
            bitmap = null;
        }

        // The canvas wraps the bitmap, so it must be dropped along with it; refreshWidget builds a
        // canvas only when the field is null, and a kept canvas would draw into the recycled
        // bitmap.
        if(canvas != null){
            // Canvas doesn't have a recycle method. Setting to null is enough to make it eligible for GC.
            canvas = null;
        }
    }

    public static synchronized void registerScreenReceiver(Context context){
        // Callers may call this at any time, but the receiver is registered only while at least
        // one widget is enabled.
        if(!enabled){
            Log.d("ColorfulClock", "bypass: register the screen receiver because widget is disabled.");
            return;
        }

        // Register only once.
        if(receiver != null){
            return;
        }

        receiver= new ScreenReceiver();
        IntentFilter filter= new IntentFilter();
        // Screen on and off broadcasts reach only receivers registered at runtime, so these
        // actions cannot come from the manifest; TIME_TICK arrives once a minute.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED); //Modify time
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED); //Update on battery level changed.
        filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        filter.addAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        if(context.getApplicationContext() != null){
            // Registering on the application context lets the receiver outlive the component that
            // called this method.
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    public static synchronized void refreshWidget(Context context) {
        // Nothing is drawn while the screen is off or after release, which saves the bitmap work.
        if (AppSettings.screenOff) return;
        if (released || !enabled) return;
        ensureClockView(context);
        if (clockView == null) return;
        // The layout id is picked before the try so the fallback in the catch can reuse it.
        int layoutId = ClockManager.chooseLayout(context, 1);
        try {
            if(bitmap == null){
                bitmap = Bitmap.createBitmap(clockView.dialWidth, clockView.dialHeight, Bitmap.Config.ARGB_8888);
            }
            // The canvas is built only after a bitmap exists, so it always draws into the current
            // cached bitmap.
            if(canvas == null && bitmap != null){
                canvas = new Canvas(bitmap);
            }
            if(canvas == null){
                Log.e("ColorfulClock", "bypass: canvas == null.");
                return;
            }
            clockView.draw(canvas);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) {
                Log.e("ColorfulClock", "appWidgetManager == null.");
                return;
            }
            ComponentName componentName = new ComponentName(context, ClockWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // With no placed instances the frame is drawn but not pushed anywhere.
            if(appWidgetIds == null || appWidgetIds.length == 0){
                return;
            }
            Intent intent = new Intent(context, initial.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same request code and intent give the same PendingIntent on every refresh;
            // FLAG_UPDATE_CURRENT updates it in place, and FLAG_IMMUTABLE is required for newer
            // Android targets.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            views.setOnClickPendingIntent(R.id.analogClock1, pendingIntent);
            views.setImageViewBitmap(R.id.analogClock1, bitmap);
            // One RemoteViews update carries the same bitmap to all placed instances at once.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to a static image
            Intent intent = new Intent(context, initial.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            views.setOnClickPendingIntent(R.id.analogClock1, pendingIntent);
            // The tap target is still set, so the widget opens the app even when drawing failed.
            views.setImageViewResource(R.id.analogClock1, R.drawable.content_remove);
            //update ClockWidget
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName name = new ComponentName(context, ClockWidget.class);
            manager.updateAppWidget(manager.getAppWidgetIds(name), views);
        }
    }

    /**
     * Ensure that the clock view has been initialized.
     * @param context The context used to initialize the clock view.
     */
    private static void ensureClockView(Context context){
        if(context == null){
            return;
        }

        // The view is measured and then laid out at its dial size before the first draw; without a
        // layout pass it would have no bounds to draw into.
        if(clockView == null){
            clockView = new CustomAnalogClock_drop(context);

            clockView.measure(clockView.dialWidth, clockView.dialHeight);

            clockView.layout(0, 0, clockView.dialWidth, clockView.dialHeight);
        }
    }

    public static synchronized void unregisterScreenReceiver(Context context){
        if(receiver != null){
            try{
                // unregisterReceiver throws if the receiver is not registered; the exception is
                // logged and the field is cleared anyway, so a later register call creates a new
                // receiver.
                context.unregisterReceiver(receiver);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        receiver = null;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        // Redraws at the new size, then makes sure the background service is running.
        refreshWidget(context);
        if(!WidgetService.isServiceRunning){
            WidgetService.startWidgetService(context, this.getClass().getName());
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // The receiver is removed before enabled is cleared, so no refresh runs against a disabled
        // widget. The disabled broadcast reaches only this provider, so the cache is freed here.
        unregisterScreenReceiver(context);
        releaseResources();

        enabled = false;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        enabled = true;
        released = false;

        refreshWidget(context);

        if(!WidgetService.isServiceRunning){
            WidgetService.startWidgetService(context, this.getClass().getName());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and the others
        // before the app's own redraw action is checked.
        super.onReceive(context, intent);
        // ClockManager.sendUpdateBroadcast: the settings screens ask for a redraw with new values.
        if (intent != null && ClockManager.UPDATE_CLOCKWIDGET.equals(intent.getAction())) {
            refreshWidget(context);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // A null context is skipped because refreshWidget and the service start both need it.
        if(context != null){
            refreshWidget(context);

            // Start the widget service if it isn't running.
            if(!WidgetService.isServiceRunning){
                WidgetService.startWidgetService(context, this.getClass().getName());
            }
        }
    }

    private static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A receiver that outlives release removes itself on the next broadcast it gets.
            if(released){
                unregisterScreenReceiver(context);
                return;
            }

            if(intent != null && intent.getAction() != null){
                if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)){
                    Log.d("ColorfulClock", "Widget onReceive: action=ACTION_APPWIDGET_DISABLED.");
                    // Frees the cached drawing, unregisters, and then asks the runtime to collect
                    // garbage.
                    releaseResources();
                    unregisterScreenReceiver(context);
                    Log.d("ColorfulClock", "201: call System.gc()");
                    System.gc();
                    return;
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    Log.d("ColorfulClock", "Widget onReceive: action=ACTION_SCREEN_ON.");
                    // If the service is not running yet, control falls through to the shared tail
                    // below, which starts it.
                    if(WidgetService.isServiceRunning){
                        // The service is running; this receiver is no longer needed
                        unregisterScreenReceiver(context);
                        return;
                    }
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                    // Screen off ends handling here, so neither the screen check nor a service
                    // start happens.
                    Log.d("ColorfulClock", "Widget onReceive: bypass! action=ACTION_SCREEN_OFF.");
                    return;
                } else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                        || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
                    // Dropping the cache forces the next refresh to rebuild the view and bitmap,
                    // which picks up new sizes.
                    releaseResources();
                }
            }

            AppSettings.isScreenOn(context);
            // Every broadcast that reaches this point ends one of two ways: the receiver
            // unregisters because the service already runs, or the receiver starts the service.
            if(WidgetService.isServiceRunning){
                // The service is running; this receiver is no longer needed
                unregisterScreenReceiver(context);
                return;
            }

            WidgetService.startWidgetService(context, this.getClass().getName() + ": start_clock_service()...");
        }
    }
}
