/*
 * Draws an analog clock view that stacks, in order, a dial drawable (spun slowly in eight mode),
 * flame bitmaps on the hour positions, hour numerals, hands set from the current time and a
 * bouncing overlay bitmap. A size change sets sizeChanged, and initParams then recomputes the
 * centre, drawable bounds and radii, loads the bitmaps, and starts or stops the animators
 * depending on ClockWidget.released. The animators run on their own and write into bounceOffset
 * and the flameOffsets slots, then invalidate the view so onDraw reads the new values. initParams
 * must set the centre before setupDrawables, and setupDrawables must run before loadOverlay,
 * because later steps read values that earlier steps compute.
 */
package com.cyvirel.colorfulclock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import app.util.AppSettings;

import java.util.Calendar;

@RemoteViews.RemoteView
public class CustomAnalogClock_drop extends View {
    int centerX = 0;
    int centerY = 0;
    /**
     * Static, so every instance shares one angle. onDraw lowers it by a fixed step on each frame
     * in eight mode, which means the dial's turning speed depends on how often the view redraws
     * rather than on elapsed time.
     */
    private static float dialRotation = 0.0f;
    /**
     * Each value is both the numeral drawn and the clock position used to compute its angle in
     * drawNumbers and drawFlames.
     */
    private static final int[] hourNumbers = new int[]
            { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    private static final int[] hourIndices = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
    /**
     * Created in startAnimations only when an overlay bitmap exists, and set back to null by
     * stopAnimations so the next start builds a new one.
     */
    private BounceAnimator bounceAnimator;

    /**
     * Five animators, each writing one slot of flameOffsets. drawFlames reads slot i % 5, so hours
     * 5 and 10 share slot 0, and hour 7 reads slot 2.
     */
    private FlameAnimator[] flameAnimators;
    private int[] flameOffsets;
    private Bitmap flameBitmap;
    private Paint flamePaint;
    private int width;
    private int height;
    private int flameWidth;
    private int flameHeight;
    /**
     * Half the shorter side minus handOffset. Flames are centred on this radius, and it is the
     * base for numberRadius.
     */
    private int innerRadius;
    /**
     * Base for getCircleRadius, getCircleDiameter and getTotalRadius, and the animators read it
     * through getCircleDiameter to pick their start and end values.
     */
    private int circleRadius;

    private boolean attached = false;
    /**
     * Set to true only when loadOverlay decodes a bitmap, and cleared once startAnimations has
     * acted on it, so the bounce is started once per load rather than on every initParams.
     */
    private boolean bounceDue = true;
    /**
     * The flame counterpart of bounceDue: loadFlames sets it when it decodes the fire bitmap, and
     * startAnimations clears it.
     */
    private boolean flameDue = true;
    /**
     * Vertical shift of the overlay in pixels. BounceAnimator writes it, and drawOverlay subtracts
     * it from the bitmap's y.
     */
    private int bounceOffset = 0;
    private int overlayResId = 0;
    public int dialWidth;
    public int dialHeight;
    private Bitmap overlayBitmap;
    private int overlayWidth;
    private int overlayHeight;
    /**
     * Derived from the dial size in setupDrawables and subtracted from half the shorter side to
     * get innerRadius, so a negative value pushes flames outward.
     */
    private int handOffset = 0;
    private Paint overlayPaint;
    /**
     * Stays 0 until loadOverlay runs with a real size, and drawNumbers draws nothing while it is 0
     * or less.
     */
    private int numberRadius = 0;
    private Paint numberPaint;
    private Rect textBounds = new Rect();
    /**
     * Gate for initParams. The constructor and onSizeChanged set it, and only onDraw clears it,
     * after its own initParams call.
     */
    private boolean sizeChanged;

    private final Drawable dialDrawable;
    private final Drawable hourHand;
    private final Drawable minuteHand;
    private final Drawable secondHand;

    public int hourHandWidth;
    public int hourHandHeight;
    public int minuteHandWidth;
    public int minuteHandHeight;
    public int secondHandWidth;
    public int secondHandHeight;

    public CustomAnalogClock_drop(Context context) {
        this(context, null);
    }

    public CustomAnalogClock_drop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * At construction the view has no layout yet, so getWidth and getHeight return 0. initParams
     * still sets up drawables and paints, while loadFlames and loadOverlay return early.
     * sizeChanged stays true, so onDraw repeats the work once a size exists.
     */
    public CustomAnalogClock_drop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // load settings
        AppSettings.loadPreferences(context);

        final Resources res = context.getResources();

        // The styled attributes are recycled straight away without reading any value from them.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomAnalogClock, defStyle, 0);
        a.recycle();

        // Load the dial drawable from the ClockManager
        dialDrawable = ClockManager.loadClockDrawable(context);
        hourHand = ResourcesCompat.getDrawable(res, R.drawable.hour, null);
        minuteHand = ResourcesCompat.getDrawable(res, R.drawable.min, null);
        secondHand = ResourcesCompat.getDrawable(res,  R.drawable.hand_second, null);

        sizeChanged = true;

        initParams();
    }

    /**
     * Fixed 19-pixel margin that getTotalRadius adds to circleRadius.
     */
    private int getAdditionWidth() {
        return 19;
    }

    private int getCircleDiameter() {
        return getCircleRadius() * 2;
    }

    private int getCircleRadius() {
        return circleRadius;
    }

    private int getTotalDiameter() {
        return getTotalRadius() * 2;
    }

    private int getTotalRadius() {
        return circleRadius + getAdditionWidth();
    }

    /**
     * Worked example for a 400x300 dial: handOffset starts at 400 / 20 = 20. When released, it
     * becomes -60 if the view is wider than tall and 0 otherwise. When not released, it doubles to
     * 40.
     */
    private void setupDrawables() {

        if (dialDrawable == null) {
            Log.e("ColorfulClock", "dialDrawable == null.");
            return;
        }

        // Full opacity in the app, and slightly translucent (240) otherwise.
        if (ClockWidget.released) {
            dialDrawable.setAlpha(255);
        } else {
            dialDrawable.setAlpha(240);
        }
        if (dialDrawable != null) {
            dialWidth = dialDrawable.getIntrinsicWidth();
            dialHeight = dialDrawable.getIntrinsicHeight();
        }
        // Bounds are centred on centerX and centerY, so these must already hold the current size.
        // initParams sets them before calling this method.
        dialDrawable.setBounds(centerX - dialWidth / 2, centerY - dialHeight / 2, centerX + dialWidth / 2, centerY + dialHeight / 2);
        // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no intrinsic
        // size. In that case handOffset keeps its previous value.
        if (dialWidth >= 0 && dialHeight >= 0) {
            handOffset = Math.max(dialWidth, dialHeight) / 20;
            if (ClockWidget.released) {
                if (width > height) {
                    handOffset *= -3;
                } else {
                    handOffset = 0;
                }
            }
            else {
                handOffset *= 2;
            }
        }
        if (hourHand != null) {
            hourHandWidth = hourHand.getIntrinsicWidth();
            hourHandHeight = hourHand.getIntrinsicHeight();
        }
        if (minuteHand != null) {
            minuteHandWidth = minuteHand.getIntrinsicWidth();
            minuteHandHeight = minuteHand.getIntrinsicHeight();
        }
        if (secondHand != null) {
            secondHandWidth = secondHand.getIntrinsicWidth();
            secondHandHeight = secondHand.getIntrinsicHeight();
        }

        // Example: a 500x400 view with handOffset -60 gives 400 / 2 + 60 = 260.
        innerRadius = Math.min(height, width) / 2 - handOffset;

        // 36sp converted to pixels with the display density, so the numerals scale with the user's
        // font and screen settings.
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics());

        // Created only once. Later calls to setupDrawables after a resize keep the existing paint
        // and its settings.
        if (numberPaint == null) {
            numberPaint = new Paint();
            numberPaint.setAntiAlias(true);
            numberPaint.setAlpha(170);
            numberPaint.setShadowLayer(20, 3, 3, Color.BLACK);

            // set number color to white
            numberPaint.setColor(Color.WHITE);
            numberPaint.setTextSize(fontSize);
        }

        // 136 is only the starting alpha. drawFlames sets the alpha again for each hour it draws.
        if (flamePaint == null) {
            flamePaint = new Paint();
            flamePaint.setAntiAlias(true);
            flamePaint.setAlpha(136);
        }
    }

    /**
     * When fire is turned off, the bitmap is recycled and its size zeroed, so drawFlames' size
     * check skips drawing. When fire is on, the bitmap is decoded only if absent, and flameDue is
     * marked so the flames animate once.
     */
    private void loadFlames() {
        if (getResources() == null)
            return;

        if (width <= 0 || height <= 0)
            return;

        if (!AppSettings.showFire) {
            if (flameBitmap != null) {
                if (!flameBitmap.isRecycled())
                    flameBitmap.recycle();

                flameBitmap = null;

                flameHeight = 0;
                flameWidth = 0;
            }

            return;
        }

        if (flameBitmap == null) {
            flameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fire_1f525a);
            flameDue = true;

            if (flameBitmap != null) {
                flameWidth = flameBitmap.getWidth();
                flameHeight = flameBitmap.getHeight();
            }
        }

        if (flameOffsets == null) {
            // Five slots, matching the five FlameAnimator instances and the i % 5 lookup in
            // drawFlames.
            flameOffsets = new int[5];
        }

        // Example: a 500x400 view gives (500 + 10) / 2 = 255 for every slot. Running animators
        // later overwrite these values.
        if (ClockWidget.released) {
            for (int i = 0; i < flameOffsets.length; i++)
                flameOffsets[i] = (Math.max(height, width) + 10) / 2;
        }
    }

    /**
     * Returns early once a bitmap is loaded, so numberRadius and the overlay alpha are computed
     * only on the first load that has a non-zero size.
     */
    private void loadOverlay() {
        if (height <= 0 || width <= 0)
            return;

        if (overlayBitmap != null)
            return;

        if (ClockWidget.released) {
            // Example: released with width 500 and innerRadius 260 gives 260 + 50 = 310.
            numberRadius = innerRadius + (width / 10);
        } else {
            numberRadius = innerRadius;
        }


        if (overlayPaint == null) {
            overlayPaint = new Paint();
            overlayPaint.setAntiAlias(true);
        }

        // With the chest off, alpha 0 keeps the overlay in the draw path but makes it invisible.
        if (AppSettings.showTreasureChest) {
            overlayPaint.setAlpha(238);
        } else {
            overlayPaint.setAlpha(0);
        }

        // A resource id chosen by ClockManager. Only a positive id leads to a decode.
        overlayResId = ClockManager.MinuteClockTickDrawable();

        if (overlayResId > 0) {
            overlayBitmap = BitmapFactory.decodeResource(getResources(), overlayResId);

            bounceDue = true;
        }

        if (overlayBitmap != null) {
            overlayWidth = overlayBitmap.getWidth();
            overlayHeight = overlayBitmap.getHeight();
        }
    }

    /**
     * Synchronized on the view, together with stopAnimations and initParams, so starting and
     * stopping do not interleave. Each due flag is consumed here, whether or not its bitmap
     * exists.
     */
    private synchronized void startAnimations() {
        if (!ClockWidget.released &&
                !ClockWidget.enabled) {
            stopAnimations();

            return;
        }

        if (bounceDue) {
            if (overlayBitmap != null) {
                if (bounceAnimator == null)
                    bounceAnimator = new BounceAnimator();

                // startAnimation builds a fresh inner ValueAnimator on each call, so an animator
                // is started only when its due flag is set.
                bounceAnimator.triggerStart(bounceAnimator);
            }

            bounceDue = false;
        }

        if (flameDue) {
            if (flameBitmap != null) {
                if (flameAnimators == null)
                    flameAnimators = new FlameAnimator[5];

                // Fixed at five, the length loadFlames gives flameOffsets, since each
                // FlameAnimator writes its own index into that array.
                for (int i = 0; i < 5; i++) {
                    if (flameAnimators[i] == null)
                        flameAnimators[i] = new FlameAnimator(i);

                    flameAnimators[i].triggerStart(flameAnimators[i]);
                }
            }

            flameDue = false;
        }
    }

    /**
     * Marks each animator inactive before cancelling it. Cancelling ends the animation, and the
     * end listener then sees active == false and does not restart. Dropping the references makes
     * startAnimations build new animators next time.
     */
    private synchronized void stopAnimations() {
        if (bounceAnimator != null) {
            bounceAnimator.triggerStop(bounceAnimator);

            bounceAnimator = null;
        }

        if (flameAnimators != null) {
            for (int i = 0; i < 5; i++) {
                if (flameAnimators != null && flameAnimators.length > 0) {
                    if (flameAnimators[i] != null) {
                        flameAnimators[i].triggerStop(flameAnimators[i]);
                        flameAnimators[i] = null;
                    }
                }
            }

            flameAnimators = null;
        }
    }

    /**
     * Order matters here: the size and centre come first because setupDrawables uses them for
     * bounds and innerRadius, and loadOverlay needs innerRadius for numberRadius. This method does
     * not clear sizeChanged, so onDraw runs it once more before clearing the flag.
     */
    public synchronized void initParams() {
        if (!sizeChanged) {
            Log.d("ColorfulClock", "bypass: initParams(). sizeChanged == false ");
            return;
        }

        // init vars.
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;

        // init.
        setupDrawables();
        loadFlames();
        loadOverlay();

        // Animations run only in released mode. Any other call tears them down.
        if (ClockWidget.released)
            startAnimations();
        else
            stopAnimations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!attached) {
            attached = true;
        }

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the animations and clears both due flags. The flags become true again only when
        // loadFlames or loadOverlay decode a bitmap anew.
        if (attached) {
            attached = false;

            stopAnimations();

            bounceDue = false;
            flameDue = false;
        }
    }

    /**
     * Exits early when the screen is off, when the widget is disabled outside the app, or when no
     * size or dial exists. Otherwise it draws in layers, each one over the last: dial, flames,
     * numbers, hands, then overlay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // screen off?
        if (AppSettings.screenOff)
            return;

        // is widget enabled?
        if (!ClockWidget.released &&
                !ClockWidget.enabled) {
            Log.d("ColorfulClock", "bypass when widget is disabled and not in app.");
            return;
        }

        // clear the canvas when not released.
        if (!ClockWidget.released)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Clearing the flag after initParams means later frames skip the setup until onSizeChanged
        // sets it again.
        if (sizeChanged) {
            initParams();
            sizeChanged = false;
        }

        // check.
        if (centerX <= 0 ||
                centerY <= 0 ||
                width <= 0 ||
                height <= 0) {
            return;
        }

        if (dialDrawable == null) {
            Log.d("ColorfulClock", "bypass: dialDrawable == null.");
            return;
        }

        boolean scaled = false;

        // Example: a 300x300 view with a 400x400 dial gives scale min(0.75, 0.75) = 0.75 around
        // the centre. The canvas is restored after the overlay is drawn.
        if (width < dialWidth ||
                height < dialHeight) {
            float scale = Math.min((float) width / dialWidth,
                    (float) height / dialHeight);

            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);

            scaled = true;
        }

        // composite drawing.
        if (ClockManager.isEightMode) {
            // special mode: rotate canvas itself.
            canvas.save();

            // A negative step turns the dial counter-clockwise by about 1/60 degree per frame.
            dialRotation -= 0.0166666668f;

            // Java's % keeps the sign of the dividend, so the angle stays between -360 and 0
            // however many frames have passed.
            canvas.rotate(dialRotation % -360.0f, centerX, centerY);

            dialDrawable.draw(canvas);

            canvas.restore();
        } else {
            // draw dial drawable only.
            dialDrawable.draw(canvas);
        }

        // draw something extra.
        drawFlames(canvas);
        drawNumbers(canvas);
        drawHands(canvas);
        drawOverlay(canvas);

        // restore canvas
        if (scaled) {
            canvas.restore();
        }
    }


    /**
     * Worked example for 14:30:15: second 15 gives 90 degrees. minuteInSeconds is 30.25, giving
     * 181.5 degrees. hourInMinutes is about 14.504, giving 435.125 degrees, which the canvas
     * treats as 75.125. Each hand is centred on the view centre and rotated about it.
     */
    @SuppressLint("WrongConstant")
    private void drawHands(Canvas canvas) {
        Calendar time = Calendar.getInstance();

        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

        float minuteInSeconds = minute + (second / 60.0f);
        float hourInMinutes = hour + (minuteInSeconds / 60.0f);

        float secondRotation = 6.0f * second;
        float minuteRotation = minuteInSeconds / 60.0f * 360.0f;
        float hourRotation = hourInMinutes / 12.0f * 360.0f;

        // hour
        canvas.save();
        canvas.rotate(hourRotation, centerX, centerY);

        if (hourHand != null) {
            hourHand.setBounds(
                    centerX - hourHandWidth / 2, centerY - hourHandHeight / 2,
                    centerX + hourHandWidth / 2, centerY + hourHandHeight / 2);
            hourHand.draw(canvas);

            canvas.restore();
        }

        // minute
        canvas.save();
        canvas.rotate(minuteRotation, centerX, centerY);

        if (minuteHand != null) {
            minuteHand.setBounds(
                    centerX - minuteHandWidth / 2, centerY - minuteHandHeight / 2,
                    centerX + minuteHandWidth / 2, centerY + minuteHandHeight / 2);
            minuteHand.draw(canvas);

            canvas.restore();
        }

        // second
        canvas.save();
        canvas.rotate(secondRotation, centerX, centerY);

        // The second hand is drawn only in released mode, but the save and restore around it run
        // in every mode.
        if (ClockWidget.released) {
            if (secondHand != null) {
                secondHand.setBounds(
                        centerX - secondHandWidth / 2, centerY - secondHandHeight / 2,
                        centerX + secondHandWidth / 2, centerY + secondHandHeight / 2);
                secondHand.draw(canvas);
            }
        }

        canvas.restore();
    }

    /**
     * Shrinks the dial's intrinsic size uniformly to fit the tighter limit, then lets resolveSize
     * apply the spec. Example: a 400x300 dial with at most 200 wide and 300 high gives ratios 0.5
     * and 1.0, so min is 0.5, and it asks for 200x150. UNSPECIFIED dimensions keep a ratio of 1.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float widthRatio = 1.0f;
        float heightRatio = 1.0f;

        if (widthMode != MeasureSpec.UNSPECIFIED) {
            if (widthSize < dialWidth)
                widthRatio = (float) widthSize / dialWidth;
        }

        if (heightMode != MeasureSpec.UNSPECIFIED) {
            if (heightSize < dialHeight) {
                heightRatio = (float) heightSize / dialHeight;
            }
        }

        float ratio = Math.min(widthRatio, heightRatio);
        int w = (int) (dialWidth * ratio);
        int h = (int) (dialHeight * ratio);

        final int measuredWidth = resolveSize(w, widthMeasureSpec);
        final int measuredHeight = resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);

        invalidate();
    }


    /**
     * A zero width or height is ignored, so sizeChanged keeps its value until a real size arrives.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // bypass if width and height is 0.
        if (w == 0 ||
            h == 0) {
            Log.d("ColorfulClock", "bypass. onSizeChanged()");
            return;
        }

        sizeChanged = true;
        initParams();
    }

    /**
     * Scales to 0.66 around the centre, then translates so the bitmap's centre sits on the view
     * centre. A positive bounceOffset lifts the overlay upward.
     */
    private void drawOverlay(Canvas canvas) {
        // only draw while released.
        if (!ClockWidget.released)
            return;

        // quick check.
        if (height <= 0 || width <= 0 || overlayWidth <= 0 || overlayHeight <= 0)
            return;

        if (overlayBitmap == null || overlayBitmap.isRecycled() ||
                centerX == 0 || centerY == 0 || canvas == null)
            return;

        if (overlayPaint == null)
            return;

        // perform scale & translate before drawing
        canvas.save();
        canvas.scale(0.66f, 0.66f, centerX, centerY);
        canvas.translate(centerX - overlayWidth / 2, centerY - overlayHeight / 2);

        canvas.drawBitmap(overlayBitmap, 0, -bounceOffset, overlayPaint);

        canvas.restore();
    }


    /**
     * Numerals appear only in eight mode. The angle is (i - 3) * 30 degrees, so 3 sits at 0
     * degrees to the right. Because canvas y grows downward, 6 lands below the centre and 12, at
     * -90 degrees, at the top.
     */
    private void drawNumbers(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (!ClockManager.isEightMode) {
            return;
        }

        if (numberRadius <= 0)
            return;

        if (numberPaint == null)
            return;

        for (int i : hourNumbers) {
            String number = String.valueOf(i);

            numberPaint.getTextBounds(number, 0, number.length(), textBounds);

            double angle = Math.PI / 6 * (i - 3);
            // drawText takes a baseline position, so x moves left by half the text width and y
            // moves down by half the text height to centre each numeral on its point.
            int x = (int) (centerX + Math.cos(angle) * numberRadius - textBounds.width() / 2);
            int y = (int) (centerY + Math.sin(angle) * numberRadius + textBounds.height() / 2);

            canvas.drawText(number, x, y, numberPaint);
        }
    }

    /**
     * Before noon, hours 1 through the current hour are lit, so 9:xx lights 1 to 9 and 0:xx lights
     * none. After noon, hours above hour % 12 are lit, so 15:xx lights 4 to 12 and 12:xx lights
     * all twelve.
     */
    private void drawFlames(Canvas canvas) {
        if (!AppSettings.showFire) {
            return;
        }
        // to be safe
        if (canvas == null) {
            return;
        }
        // to be safe
        if (flameWidth <= 0 || flameHeight <= 0) {
            return;
        }
        // to be safe
        if (flameBitmap == null || flameBitmap.isRecycled()) {
            return;
        }
        // to be safe
        if (flamePaint == null) {
            return;
        }

        Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int amPmIndex = c.get(Calendar.AM_PM);
        boolean matchAmPm = false;

        if (amPmIndex == Calendar.AM) {
            matchAmPm = true;
        }

        for (int i : hourNumbers) {
            boolean lit = false;

            if (matchAmPm) {
                if (i < hour + 1) {
                    lit = true;
                }
            } else {
                if (i > (hour % 12)) {
                    lit = true;
                }
            }

            if (!lit) {
                continue;
            }

            int alpha;
            // Before noon the flame of the current hour fades in, e.g. 9 gives 9; after noon the
            // next flame to go out fades, e.g. 15:00 gives 4.
            int triggerHour = matchAmPm ? hour : hour % 12 + 1;

            // set alpha first.
            if (i == triggerHour) {
                int minute = c.get(Calendar.MINUTE);

                if (!matchAmPm) {
                    minute = 60 - minute;
                }

                // Four alpha units per minute, clamped to 51..136. Example: 9:20 gives 80. At
                // 15:50 the minute becomes 10, giving 40, which is raised to 51.
                int left = minute * 4;

                if (left > 136)
                    left = 136;

                if (left < 51)
                    left = 51;

                alpha = left;

                // One shared paint serves every flame, so its alpha is set again before each draw
                // to stop the previous hour's value carrying over.
                if (flamePaint.getAlpha() != alpha)
                    flamePaint.setAlpha(alpha);
            }
            else {
                alpha = 136;

                if (flamePaint.getAlpha() != alpha)
                    flamePaint.setAlpha(alpha);
            }

            try {
                int offsetX, offsetY;
                int offset;

                if (flameOffsets != null) {
                    if (flameOffsets.length > 0) {
                        // Example: hour 7 reads slot 2, and because 7 is odd, both x and y move by
                        // minus that value, so the flame shifts diagonally up and left.
                        offset = flameOffsets[i % 5];

                        // the offset changes sign on odd hours
                        offsetX = offset;
                        offsetY = offset;

                        if ((i % 2) != 0) {
                            offsetX = offset * -1;
                            offsetY = offset * -1;
                        }
                    }
                    else {
                        offsetX = 0;
                        offsetY = 0;
                    }
                }
                else {
                    offsetX = 0;
                    offsetY = 0;
                }

                // Uses the same angle formula as drawNumbers, with the bitmap's centre placed on
                // innerRadius before the animated offset is added.
                double angle = Math.PI / 6 * (i - 3);

                int x = (int) (centerX + Math.cos(angle) * innerRadius - flameBitmap.getWidth() / 2);
                int y = (int) (centerY + Math.sin(angle) * innerRadius - flameBitmap.getHeight() / 2);
                x += offsetX;
                y += offsetY;

                canvas.drawBitmap(flameBitmap, x, y, flamePaint);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Swings an int between the circle diameter + 19 and the circle diameter - 9 over 3 seconds,
     * writing each value to bounceOffset. At each end it swaps the two values and starts again,
     * giving a back-and-forth motion until stopped. The bounds are read from getCircleDiameter
     * once, when the animator is built.
     */
    private class BounceAnimator extends ValueAnimator {
        private ValueAnimator animator;
        private int startValue = CustomAnalogClock_drop.this.getCircleDiameter() + 19;
        private int endValue = CustomAnalogClock_drop.this.getCircleDiameter() - 9;
        private boolean active = true;

        public BounceAnimator() {
            super();
        }

        private void startAnimation() {
            try {
                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!active) {
                            return;
                        }

                        // ofInt produces boxed Integer values, so the cast unboxes them.
                        bounceOffset = (int) animation.getAnimatedValue();

                        CustomAnalogClock_drop.this.invalidate();
                    }
                };
                AnimatorListenerAdapter listener2 = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator anim) {
                        // The swap happens before the active check, so a cancelled animator also
                        // swaps its values. Any later startAnimation on the same object would then
                        // begin from the other end.
                        int temp = startValue;

                        startValue = endValue;
                        endValue = temp;

                        if (!active) {
                            return;
                        }

                        // Restarting builds a new inner ValueAnimator, and the one that just ended
                        // is replaced in the animator field.
                        triggerStart(BounceAnimator.this);
                    }
                };

                animator = ValueAnimator.ofInt(startValue, endValue);
                animator.setDuration(3000L);
                animator.addUpdateListener(listener);
                animator.addListener(listener2);
                animator.start();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void stopAnimation() {
            active = false;

            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }

        static void triggerStart(BounceAnimator animator) {
            animator.startAnimation();
        }

        static void triggerStop(BounceAnimator animator) {
            animator.stopAnimation();
        }
    }

    /**
     * Works like BounceAnimator with a 2.5-second swing, but writes into flameOffsets at its
     * index. The index must be below the array's length of five, which startAnimations ensures by
     * using indices 0 to 4.
     */
    private class FlameAnimator extends ValueAnimator {
        private ValueAnimator animator;
        private int index;
        private int startValue = CustomAnalogClock_drop.this.getCircleDiameter() + 19;
        private int endValue = CustomAnalogClock_drop.this.getCircleDiameter() - 9;
        private boolean active = true;

        public FlameAnimator(int index) {
            super();

            this.index = index;
        }

        private void startAnimation() {
            try {
                ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!active) {
                            return;
                        }

                        // flameOffsets is read at each update rather than captured, so these
                        // writes reach whichever array the view holds at that moment.
                        if (flameOffsets != null) {
                            if (flameOffsets.length > 0) {
                                flameOffsets[index] = (int) animation.getAnimatedValue();

                                CustomAnalogClock_drop.this.invalidate();
                            }
                        }
                    }
                };
                AnimatorListenerAdapter listener2 = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator anim) {
                        int temp = startValue;

                        startValue = endValue;
                        endValue = temp;

                        if (!active)
                            return;

                        triggerStart(FlameAnimator.this);
                    }
                };

                animator = ValueAnimator.ofInt(startValue, endValue);
                animator.setDuration(2500L);
                animator.addUpdateListener(listener);
                animator.addListener(listener2);
                animator.start();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void stopAnimation() {
            active = false;

            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }

        static void triggerStart(FlameAnimator animator) {
            animator.startAnimation();
        }

        static void triggerStop(FlameAnimator animator) {
            animator.stopAnimation();
        }
    }

    /**
     * Writes another instance's bounce offset directly. The value is replaced at the next
     * BounceAnimator update while that animation runs.
     */
    static void setBounceOffset(CustomAnalogClock_drop clock, int offset) {
        clock.bounceOffset = offset;
    }

    /**
     * Returns the live array itself, so writes through it change what drawFlames reads.
     */
    static int[] getFlameOffsets(CustomAnalogClock_drop clock) {
        return clock.flameOffsets;
    }

    /**
     * Returns twice circleRadius, the same value the animators use as the centre of their swing
     * range.
     */
    static int getClockDiameter(CustomAnalogClock_drop clock) {
        return clock.getCircleDiameter();
    }
}
