/*
 * Draws a pulsing radar around the user's position on a map: the location icon at the projected
 * screen point, plus an arc or ring whose radius grows and whose alpha fades over each one-second
 * cycle. setLocationAndZoom feeds in location, zoom and heading mode; DynamicAlertArea turns these
 * into the arc's angles, and setRadius turns them into maxRadius. startTimer then requests a
 * redraw every 50 ms until stopTimer or cleanup is called. The map projection comes from the
 * hosting ActivityMain, so the view must be created with that activity as its context.
 */
package com.lornezo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.gms.maps.Projection;
import com.lornezo.LorneZoApp;
import com.lornezo.R;
import com.lornezo.activities.ActivityMain;
import com.lornezo.model.DynamicAlertArea;
import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.LocationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RadarView extends SurfaceView {

    private Point point;
    private Paint paint;
    private Timer timer;
    private Location mLocation;
    private int radius, maxRadius;
    private float startAngle, endAngle, angle;
    private DynamicAlertArea mAlertArea;
    private boolean isQuitting;
    private Object mLock;
    private Bitmap mBitmapRadarView;
    /**
     * The unrotated source is kept so that each rotation starts from the original and turns do not
     * accumulate.
     */
    private Bitmap mBitmapRadarViewOriginal;
    private float mLastUsedRotation;
    /**
     * Forces the first drawn frame into the full-ring branch.
     */
    private boolean firstTime = true;

    private static final float STROKE_WIDTH = 10.0f;
    private static final long ANIM_SPEED = 50;
    private static final int SKIP_DRAWING_INTERVAL = 500; // milliseconds
    private int alpha;
    private long startTime;
    private static final int ANIM_PERIOD = 1000; // 1 seconds
    private static final int MIN_RADIUS = 10;
    private static final int MAX_ALPHA = 200;
    private int mZoom;

    private boolean isNorth;

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLock = new Object();
        mLocation = null;
        paint = new Paint();
        paint.setColor(Color.parseColor("#3867ff"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setAntiAlias(true);
        point = new Point();
        isQuitting = false;
        mBitmapRadarView = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location);
        mBitmapRadarViewOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAlertArea = new DynamicAlertArea();
        mAlertArea.setScreenWidthInPixels(getWidth());
    }

    @Override
    public void draw(Canvas canvas) {
        try {

            if (isQuitting) {
                return;
            }
            Projection projection = getProjection();
            if (mLocation == null || mAlertArea == null || projection == null) {
                return;
            }
            // Once more than 1000 ms have passed, the cycle restarts at 0. At 250 ms, alpha is
            // (1000-250)*200/1000 = 150, and with maxRadius 410 the radius is 400*250/1000+10 =
            // 110, capped at the view width.
            long now = System.currentTimeMillis();
            long elapsedTime = now - startTime;
            if (elapsedTime > ANIM_PERIOD) {
                elapsedTime = 0;
                startTime = now;
            }
            int progress = (int) (ANIM_PERIOD - elapsedTime) * MAX_ALPHA / ANIM_PERIOD;
            int elapsed = (int) elapsedTime;
            alpha = progress;
            radius = (maxRadius - MIN_RADIUS) * elapsed / ANIM_PERIOD + MIN_RADIUS;
            if (radius > getWidth()) {
                radius = getWidth();
            }
            paint.setAlpha(alpha);
            point = projection.toScreenLocation(LocationUtils.locationToLatLng(mLocation));
            RectF oval = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
            float startAngle = 360 - endAngle;
            float sweepAngle = angle;
            // Outside north mode the arc is fixed at 225..315 degrees. Canvas angles run clockwise
            // from 3 o'clock, so this 90-degree wedge is centered straight up.
            if (!isNorth()) {
                startAngle = 225;
                sweepAngle = 90;
            }
            if (isNorth()) {
                // Rotates the icon to the arc's midpoint plus 90. A wedge centered at 270 degrees
                // gives 360, which leaves the icon as drawn.
                float rotDegrees = 90 + startAngle + sweepAngle / 2;
                if (mLastUsedRotation != rotDegrees) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotDegrees, mBitmapRadarViewOriginal.getWidth() / 2,
                            mBitmapRadarViewOriginal.getHeight() / 2);
                    mBitmapRadarView = Bitmap.createBitmap(mBitmapRadarViewOriginal, 0, 0, mBitmapRadarViewOriginal
                            .getWidth(), mBitmapRadarViewOriginal.getHeight(), matrix, true);
                }
            } else {
                mBitmapRadarView = mBitmapRadarViewOriginal;
            }
            canvas.drawBitmap(mBitmapRadarView, point.x - mBitmapRadarView.getWidth() / 2,
                    point.y - mBitmapRadarView.getHeight() / 2, null);

            // if user is driving
            if (mLocation.getSpeed() != 0 && maxRadius != MIN_RADIUS && !firstTime) {
                // Reached only when speed is non-zero, a frame has already been drawn and
                // maxRadius exceeds MIN_RADIUS. maxRadius equals MIN_RADIUS when setRadius found
                // no range.
                canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
            } else {
                firstTime = false;
                // The ring ignores maxRadius and grows from 10 to 200 pixels over the cycle; at
                // 500 ms it is 10+95 = 105.
                radius = MIN_RADIUS + elapsed * 190 / ANIM_PERIOD;
                if (radius > getWidth()) {
                    radius = getWidth();
                }
                oval = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
                canvas.drawArc(oval, 0f, 360f, false, paint);
            }

        } catch (Exception ex) {
            // An exception during a frame is logged and that frame is dropped, so it does not
            // propagate out of draw.
            Log.e("PA", "Radar View", ex);
        }
    }

    public void startTimer() {
        Log.d("PA", "Start Timer");
        isQuitting = false;
        // Any running timer is cancelled first, so only one schedules redraws. Resetting startTime
        // begins the pulse at its smallest radius.
        if (timer != null) timer.cancel();
        timer = new Timer();
        startTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                // A TimerTask runs on the timer's own thread, so it calls postInvalidate rather
                // than invalidate.
                if (!isQuitting) postInvalidate();
            }
        }, ANIM_SPEED, ANIM_SPEED);
    }

    public void stopTimer() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    public void cleanup() {
        // Setting isQuitting stops both draw and the timer task. The fields are nulled in a posted
        // runnable so that this happens on the UI thread, where draw runs.
        isQuitting = true;
        stopTimer();
        post(new Runnable() {
            @Override public void run() {
                point = null;
                paint = null;
                mAlertArea = null;
            }
        });
    }

    public void setLocationAndZoom(Location location, int zoom, boolean isNorth) {
        // Ignored before onFinishInflate creates mAlertArea and after cleanup clears it.
        if (mAlertArea == null)
            return;
        this.isNorth = isNorth;
        mZoom = zoom;
        mLocation = location;
        mAlertArea.locationUpdated(location);
        setRadius();
        startAngle = (float) mAlertArea.getStartAngle();
        angle = (float) mAlertArea.getAngle();
        endAngle = startAngle + angle;
        // Normalizes endAngle to below 360: a start of 300 and an angle of 90 give 390 and then
        // 30, so draw starts a north-mode arc at 360-30 = 330.
        while (endAngle >= 360) {
            endAngle -= 360;
        }
    }

    public void setDirection(boolean north) {
        this.isNorth = north;
    }

    private void setRadius() {
        if (mAlertArea == null)
            return;
        try {
            // The cast applies to the pixel count before the factor of 8, so 25.7 pixels gives
            // 200; a multiplier of 0.5 then gives maxRadius 100+10 = 110. The result is at least
            // 10, and an exception leaves the previous maxRadius in place.
            final int range = (int) GeoUtils.metersToPixels2(LorneZoApp.getPOIManager().getMaxAlertRange(),
                    mLocation, getZoom()) * 8;
            double value = mAlertArea.getMultiplier() * range;

            int result = (int) value;
            if (result < 0) {
                result = 0;
            }
            result += MIN_RADIUS;

            maxRadius = result;
        } catch (Exception ex) {
        }
    }

    public void zoomChanged(final int zoom) {
        mZoom = zoom;
    }

    private int getZoom() {
        return mZoom;
    }

    private Projection getProjection() {
        return getMyActivity().getProjection();
    }

    private ActivityMain getMyActivity() {
        return (ActivityMain) getContext();
    }

    public void setNorth(boolean isNorth) {
        this.isNorth = isNorth;
    }

    public boolean isNorth() {
        return isNorth;
    }

    public DynamicAlertArea getDynamicAlertArea() {
        return mAlertArea;
    }

    public void showNow() {
        // Restarts the pulse at its smallest radius on the next frame and recomputes maxRadius
        // from the current location and zoom.
        startTime = System.currentTimeMillis();
        setRadius();
    }

}
