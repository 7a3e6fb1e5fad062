/*
 * Draws a map scale bar over a registered GoogleMap. The view's horizontal midline is projected to
 * two map coordinates, and their ground distance sets how many meters and feet one pixel spans. A
 * round value from a step table becomes a bar length for each unit, and a label that does not fit
 * on its bar doubles the value until it does. The longer bar is drawn as one horizontal line
 * ending at the right inset, with a feet tick rising above it, a meter tick dropping below it,
 * feet labels above and metric labels below. Nothing is drawn until registerMap has supplied a
 * map.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;

public class ScaleLine extends View {

    /**
     * Meters per kilometer; metric labels switch to kilometers at or above this many meters.
     */
    private static final int KM_METERS = 1000;
    /**
     * Feet per mile; feet labels switch to miles at or above this many feet.
     */
    private static final int MILE_FOOTS = 5280;
    /**
     * Feet per meter, used to convert the measured ground distance.
     */
    private static final double METER_FOOTS = 3.28084;

    /**
     * Stroke width in pixels; it is also the thickness of the horizontal bar and the width of both
     * ticks.
     */
    private float mLineWidth;
    private float mTextSize;

    /**
     * Also insets the left sampling point, so the measured span is the view width minus twice this
     * value.
     */
    private float mXOffset; // Отступ от правого края
    private float mYOffset; // Вертикальный отступ засечек

    private GoogleMap mMap;
    private Paint mLinePaint;
    private Paint mTextPaint;

    private String mKm; // km
    private String mMeters; // m
    private String mMiles; // mi
    private String mFoots; // ft

    public ScaleLine(Context context) {
        super(context);
        init();
    }

    public ScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sizes are converted from dp to pixels with the display density; on density 2 the line is 3.2
     * px, the text 24 px and the insets 4 and 16 px. Unit suffixes come from string resources.
     */
    private void init()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Resources resources = getResources();

        mLineWidth = 1.6f * metrics.density;
        mTextSize = 12 * metrics.density;

        mXOffset = 2 * metrics.density;
        mYOffset = 8 * metrics.density;

        mKm = resources.getString(R.string.km);
        mMeters = resources.getString(R.string.m);
        mMiles = resources.getString(R.string.mi);
        mFoots = resources.getString(R.string.ft);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#424242"));
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);

        mTextPaint  = new Paint();
        mTextPaint.setColor(Color.parseColor("#424242"));
        // A white shadow offset by 3 px with blur radius 3 is drawn behind the dark labels.
        mTextPaint.setShadowLayer(3, 3, 3, Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Stores the map whose projection onDraw reads; this class never calls invalidate, so the bar
     * changes only when the view is redrawn some other way.
     */
    public void registerMap(GoogleMap map)
    {
        mMap = map;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no map or no projection yet, onDraw returns and the view stays blank.
        if (mMap == null)
        {
            return;
        }

        Projection projection = mMap.getProjection();

        if (projection == null)
        {
            return;
        }

        drawScaleLine(canvas, projection);
    }

    private void drawScaleLine(Canvas canvas, Projection projection)
    {
        // Both points sit on the vertical middle, inset by mXOffset at each side; their pixel
        // distance is the measured span.
        Point p1 = new Point((int)mXOffset, getHeight() / 2);
        Point p2 = new Point((int)(getWidth() - mXOffset), getHeight() / 2);

        LatLng coord1 = projection.fromScreenLocation(p1);
        LatLng coord2 = projection.fromScreenLocation(p2);

        Location l1 = new Location("");
        l1.setLatitude(coord1.latitude);
        l1.setLongitude(coord1.longitude);

        Location l2 = new Location("");
        l2.setLatitude(coord2.latitude);
        l2.setLongitude(coord2.longitude);

        // Длина полученной прямой (в пикселях)
        double pixelLength = Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow(p1.y - p2.y, 2));

        // Расстояние между точками (в метрах)
        double distance = l1.distanceTo(l2);
        // The feet distance and both pixel scales below are derived from this whole-meter value.
        distance = Math.round(distance); // Округляем дистанцию

        // Расстояние между точками (в футах)
        double feets = distance * METER_FOOTS;

        // Длина одного метра в пикселях
        double meterPix = pixelLength / distance;

        // Длина одного фута в пикселях
        double feetPix = pixelLength / feets;

        // Example: 740 m over 296 px gives 0.4 px per meter and a 500 m step, so a 200 px meter
        // bar; 740 m is about 2427.8 ft, giving a 2000 ft step of about 244 px.
        int scaleLineMeters = getScaleLineValueMeters(distance);
        int scaleLineFoots = getScaleLineValueFoots(feets);

        // Длина линии в пикселях
        double meterLength = scaleLineMeters * meterPix;
        double feetLength = scaleLineFoots * feetPix;

        // The horizontal bar takes the longer length so that both ticks lie on it.
        double width = (meterLength > feetLength) ? meterLength : feetLength;

        // Получаем строку для дистанции
        String scaleBarMilesFeet = scaleLineTextMilesFoots(scaleLineFoots);
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(scaleBarMilesFeet, 0, scaleBarMilesFeet.length(), bounds);

        String scaleBarKmMeters;
        Rect bounds2;

        // Проверяем что бы текст помещался на линии (10% запас)
        while ((bounds.width() * 1.1) > feetLength)
        {
            // Doubling continues until the label is at least 10% narrower than its bar, for
            // example 500 ft, then 1000 ft, then 2000 ft. Width is recomputed because the feet bar
            // may now be the longer one.
            scaleLineFoots = scaleLineFoots * 2;
            feetLength = feetPix * scaleLineFoots;

            width = (meterLength > feetLength) ? meterLength : feetLength;
            scaleBarMilesFeet = scaleLineTextMilesFoots(scaleLineFoots);
            bounds = new Rect();
            mTextPaint.getTextBounds(scaleBarMilesFeet, 0, scaleBarMilesFeet.length(), bounds);
        }

        // Рисуем строку с дистанцией (в футах или милях)
        canvas.drawText(scaleBarMilesFeet, getWidth() - mXOffset - bounds.width(), (getHeight() / 2) - (getHeight() / 8), mTextPaint);

        // Получаем строку для дистанции
        scaleBarKmMeters = scaleLineTextKmMeters(scaleLineMeters);
        bounds2 = new Rect();
        mTextPaint.getTextBounds(scaleBarKmMeters, 0, scaleBarKmMeters.length(), bounds2);

        // Проверяем что бы текст помещался на линии (10% запас)
        while ((bounds2.width() * 1.1) > meterLength)
        {
            // The same doubling applies to the metric bar; 500 m becomes 1000 m, labelled "1 km".
            scaleLineMeters = scaleLineMeters * 2;
            meterLength = meterPix * scaleLineMeters;
            width = (meterLength > feetLength) ? meterLength : feetLength;
            scaleBarKmMeters = scaleLineTextKmMeters(scaleLineMeters);
            bounds2 = new Rect();
            mTextPaint.getTextBounds(scaleBarKmMeters, 0, scaleBarKmMeters.length(), bounds2);
        }

        // Рисуем строку с дистанцией
        canvas.drawText(scaleBarKmMeters, getWidth() - mXOffset - bounds2.width(), (getHeight() / 2) + (getHeight() / 3), mTextPaint);

        // Рисуем линию расстояния на местности
        canvas.drawRect((int)(getWidth() - mXOffset - width), (getHeight() / 2) - (mLineWidth / 2), getWidth() - mXOffset, (getHeight() / 2) + (mLineWidth / 2), mLinePaint);

        // Рисуем линию расстояния в футах
        canvas.drawRect((int)(getWidth() - mXOffset - feetLength), mYOffset, (int)(getWidth() - mXOffset - feetLength) + mLineWidth, getHeight() / 2, mLinePaint);

        // Рисуем линию расстояния в метрах
        canvas.drawRect((int)(getWidth() - mXOffset - meterLength), getHeight() / 2, (int)(getWidth() - mXOffset - meterLength) + mLineWidth, getHeight() - mYOffset, mLinePaint);
    }

    /**
     * Values of at least 1000 m are shown as whole kilometers and smaller ones as meters, with
     * %.0f dropping any fraction. For example, 2000 gives "2 km" and 500 gives "500 m".
     */
    private String scaleLineTextKmMeters(float value)
    {
        if (value >= KM_METERS)
        {
            return String.format("%.0f ", (value / (float)KM_METERS)) + mKm;
        }
        else
        {
            return String.format("%.0f ", value) + mMeters;
        }
    }

    /**
     * Values of 5280 ft or more are shown as whole miles; 10560 reads "2 mi" and 26400 reads "5
     * mi", while 2000 stays "2000 ft".
     */
    private String scaleLineTextMilesFoots(float value)
    {
        if (value >= MILE_FOOTS)
        {
            return String.format("%.0f ", (value / (float)MILE_FOOTS)) + mMiles;
        }
        else
        {
            return String.format("%.0f ", value) + mFoots;
        }
    }

    /**
     * Picks a round feet value at or below the distance once the distance exceeds 5 (5 or less
     * gives 2). Below one mile it follows a 1-2-5 series; from 5280 ft up it uses mile multiples
     * 1, 2, 5, 10 and so on. For example, 2427.8 returns 2000, and anything from 52800000 on
     * returns 52800000.
     */
    private int getScaleLineValueFoots(double distance)
    {
        if (distance <= 5) {
            return 2;
        } else if (distance < 10) {
            return 5;
        } else if (distance < 20) {
            return 10;
        } else if (distance < 50) {
            return 20;
        } else if (distance < 100) {
            return 50;
        } else if (distance < 200) {
            return 100;
        } else if (distance < 500) {
            return 200;
        } else if (distance < 1000) {
            return 500;
        } else if (distance < 2000) {
            return 1000;
        } else if (distance < 5280) {
            return 2000;
        } else if (distance < 10560) {
            return 5280;
        } else if (distance < 26400) {
            return 10560;
        } else if (distance < 52800) {
            return 26400;
        } else if (distance < 105600) {
            return 52800;
        } else if (distance < 264000) {
            return 105600;
        } else if (distance < 528000) {
            return 264000;
        } else if (distance < 1056000) {
            return 528000;
        } else if (distance < 2640000) {
            return 1056000;
        } else if (distance < 5280000) {
            return 2640000;
        } else if (distance < 10560000) {
            return 5280000;
        } else if (distance < 26400000) {
            return 10560000;
        } else if (distance < 52800000) {
            return 26400000;
        } else {
            return 52800000;
        }
    }

    /**
     * Metric counterpart: a 1-2-5 series from 2 m to 50 km, then 100 km for distances under 500
     * km, 500 km under 1000 km and 1000 km beyond; 740 returns 500.
     */
    private int getScaleLineValueMeters(double distance)
    {
        if (distance <= 5) {
            return 2;
        } else if (distance < 10) {
            return 5;
        } else if (distance < 20) {
            return 10;
        } else if (distance < 50) {
            return 20;
        } else if (distance < 100) {
            return 50;
        } else if (distance < 200) {
            return 100;
        } else if (distance < 500) {
            return 200;
        } else if (distance < 1000) {
            return 500;
        } else if (distance < 2000) {
            return 1000;
        } else if (distance < 5000) {
            return 2000;
        } else if (distance < 10000) {
            return 5000;
        } else if (distance < 20000) {
            return 10000;
        } else if (distance < 50000) {
            return 20000;
        } else if (distance < 100000) {
            return 50000;
        } else if (distance < 500000) {
            return 100000;
        } else if (distance < 1000000) {
            return 500000;
        } else {
            return 1000000;
        }
    }
}
