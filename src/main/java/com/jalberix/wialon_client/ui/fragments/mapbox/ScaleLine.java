/*
 * Draws a map scale bar that shows a round distance in both metric and imperial units, sized from
 * the map's current projection. On each draw, two points across the view's horizontal middle are
 * converted to coordinates and the ground distance between them is measured. For each unit system,
 * a round step no longer than that span is chosen and doubled until its label fits above its line.
 * The labels, one bar as long as the longer line, and an end tick for each unit are then drawn
 * right-aligned. Nothing is drawn until registerMap supplies a map whose projection is available.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalberix.wialon_client.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

/**
 * A view which draws a scale line on the map.
 */
public class ScaleLine extends View {

    /**
     * Stays null until registerMap is called, and onDraw draws nothing while it is null.
     */
    private MapboxMap mMap;

    /**
     * Unit suffixes loaded from string resources, so the labels follow the app's localisation.
     */
    private String mKm;
    private String mMeters;
    private String mMiles;
    private String mFoots;

    private Paint mLinePaint;
    private Paint mTextPaint;
    private float mLineWidth;
    private float mTextSize;
    /**
     * Sizes are given in dp and multiplied by the screen density. The X offset insets both sample
     * points and the right end of the bar, and the Y offset keeps the tick ends away from the top
     * and bottom edges.
     */
    private float mXOffset;
    private float mYOffset;

    /**
     * Feet in a Meter
     */
    private static final double METER_FOOTS = 3.28084;

    /**
     * KM_METERS and MILE_FOOTS are the thresholds at which labels switch to km or mi, and
     * MILE_FOOTS also appears as a step in the foot table.
     */
    private static final int KM_METERS = 1000;
    private static final int MILE_FOOTS = 5280;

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

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Resources r = getResources();

        mLineWidth = 1.6F * metrics.density;
        mTextSize = 12 * metrics.density;
        mXOffset = 2 * metrics.density;
        mYOffset = 8 * metrics.density;

        mKm = r.getString(R.string.km);
        mMeters = r.getString(R.string.m);
        mMiles = r.getString(R.string.mi);
        mFoots = r.getString(R.string.ft);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#424242"));
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(mLineWidth);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor("#424242"));
        // The white shadow keeps the dark label readable over map tiles.
        mTextPaint.setShadowLayer(3, 3, 3, Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Registers the scale line with a MapboxMap object
     */
    public void registerMap(MapboxMap map) {
        // The view keeps only this reference, so a call to invalidate is still needed before the
        // scale is drawn for a new map state.
        mMap = map;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mMap == null)
            return;

        Projection proj = mMap.getProjection();
        if (proj == null)
            return;

        drawScaleLine(canvas, proj);
    }

    /**
     * Worked example: a view 400 px wide at density 2 has an X offset of 4, so distPixels is 392.
     * If the ground span is 1500 m, the meter step is 1000 and the meter line is 1000 * 392 /
     * 1500, about 261 px. The span is also about 4921 ft, so the foot step is 2000 and the foot
     * line is about 159 px. The bar takes the longer length of 261 px.
     */
    private void drawScaleLine(Canvas canvas, Projection proj) {
        // find two points on the ground, separated by a set number of pixels, so we can correctly
        // calculate the dimensions of the scale line
        PointF p1 = new PointF(mXOffset, getHeight() / 2.0F);
        // Both points share the same y, so distPixels works out to the width minus twice the X
        // offset.
        PointF p2 = new PointF(getWidth() - mXOffset, getHeight() / 2.0F);

        LatLng ll1 = proj.fromScreenLocation(p1);
        LatLng ll2 = proj.fromScreenLocation(p2);

        // Location objects are built only to use distanceTo, which measures the distance on the
        // earth's surface between the two coordinates.
        Location l1 = new Location("");
        l1.setLatitude(ll1.getLatitude());
        l1.setLongitude(ll1.getLongitude());

        Location l2 = new Location("");
        l2.setLatitude(ll2.getLatitude());
        l2.setLongitude(ll2.getLongitude());

        // bounds of the label text
        Rect rect = new Rect();

        // calculate the p1-p2 distance in pixels
        double distPixels = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));

        // calculate the meter and foot values the
        // line could be measuring on the ground
        double distMeters = Math.round(l1.distanceTo(l2));
        // Uses the rounded meter value, so the foot span carries the same rounding.
        double distFeet = distMeters * METER_FOOTS;

        // pixels per meter & foot values
        double pmeter = distPixels / distMeters;
        // Scale factors that turn a chosen round distance into a length in pixels.
        double pixelsPerFoot = distPixels / distFeet;

        // how many feet & meters will be measured
        int lineMeters = getScaleLineValueMeters(distMeters);
        // Each step is at most the measured span (the smallest step, 2, is the exception), so each
        // line normally fits inside the view before any doubling.
        int lineFeet = getScaleLineValueFoots(distFeet);

        // how many pixels the line should be
        double lmLine = lineMeters * pmeter;
        double lfLine = lineFeet * pixelsPerFoot;

        // the max length is the whole pixelsLine
        double lineLength = lmLine > lfLine ? lmLine : lfLine;

        // The foot label is measured before drawing so that its width can be compared with the
        // line it sits over.
        String dfLine = scaleLineTextMilesFoots(lineFeet);
        mTextPaint.getTextBounds(dfLine, 0, dfLine.length(), rect);

        // Check if the text would fit into the line
        // If not, then extend the line and the text
        while ((rect.width() * 1.1) > lfLine) {
            // Doubling keeps the value round, for example 5280 ft becomes 10560, shown as "2 mi".
            // The bar length is recomputed because this line may now be the longer one.
            lineFeet *= 2;
            lfLine = lineFeet * pixelsPerFoot;
            // the max length is the whole pixelsLine
            lineLength = lmLine > lfLine ? lmLine : lfLine;
            dfLine = scaleLineTextMilesFoots(lineFeet);
            rect = new Rect();
            mTextPaint.getTextBounds(dfLine, 0, dfLine.length(), rect);
        }

        // draw foot text
        canvas.drawText(dfLine, getWidth() - mXOffset - rect.width(), (getHeight() / 2) - (getHeight() / 8), mTextPaint);

        // The same fit-and-double pass runs for meters, for example 500 m doubled becomes 1000,
        // shown as "1 km".
        String dmLine = scaleLineTextKmMeters(lineMeters);
        rect = new Rect();
        mTextPaint.getTextBounds(dmLine, 0, dmLine.length(), rect);

        // Check if the text would fit into the line
        // If not, then extend the line and the text
        while ((rect.width() * 1.1) > lmLine) {
            // Both texts are drawn right-aligned at the same x, with the foot label above the bar
            // and the meter label below it.
            lineMeters *= 2;
            lmLine = lineMeters * pmeter;
            // the max length is the whole pixelsLine
            lineLength = lmLine > lfLine ? lmLine : lfLine;
            dmLine = scaleLineTextKmMeters(lineMeters);
            rect = new Rect();
            mTextPaint.getTextBounds(dmLine, 0, dmLine.length(), rect);
        }

        // draw meter text
        canvas.drawText(dmLine, getWidth() - mXOffset - rect.width(), (getHeight() / 2) + (getHeight() / 3), mTextPaint);

        // draw actual horizontal line
        canvas.drawRect((int) (getWidth() - mXOffset - lineLength), (getHeight() / 2) - (mLineWidth / 2), getWidth() - mXOffset, (getHeight() / 2) + (mLineWidth / 2), mLinePaint);
        // draw actual feet line, higher up
        canvas.drawRect((int) (getWidth() - mXOffset - lfLine), mYOffset, (int) (getWidth() - mXOffset - lfLine) + mLineWidth, (getHeight() / 2), mLinePaint);
        // draw actual meter line, lower down
        canvas.drawRect((int) (getWidth() - mXOffset - lmLine), (getHeight() / 2), (int) (getWidth() - mXOffset - lmLine) + mLineWidth, getHeight() - mYOffset, mLinePaint);
    }

    // "km" or "m"
    private String scaleLineTextKmMeters(float pix) {
        // The int argument is widened to float. %.0f rounds to whole units and follows the default
        // locale's number format, so 1500 m would show as "2 km", but the steps used here divide
        // evenly.
        if (pix >= KM_METERS) {
            return String.format("%.0f ", pix / KM_METERS) + mKm;
        } else {
            return String.format("%.0f ", pix) + mMeters;
        }
    }

    // "mi" or "ft"
    private String scaleLineTextMilesFoots(float pix) {
        // For example, 2000 shows as "2000 ft" and 5280 shows as "1 mi".
        if (pix >= MILE_FOOTS) {
            return String.format("%.0f ", pix / MILE_FOOTS) + mMiles;
        } else {
            return String.format("%.0f ", pix) + mFoots;
        }
    }

    private int getScaleLineValueFoots(double footdist) {
        int foots = 0;

        // Feet
        if (footdist <= 5) {
            // Steps run in a 1-2-5 pattern up to 2000 ft, then switch to whole-mile multiples (1,
            // 2, 5, 10 … mi) expressed in feet. Each branch returns the largest step below
            // footdist, and anything from 52800000 ft upward is capped at 10000 mi.
            foots = 2;
        } else if (footdist < 10) {
            foots = 5;
        } else if (footdist < 20) {
            foots = 10;
        } else if (footdist < 50) {
            foots = 20;
        } else if (footdist < 100) {
            foots = 50;
        } else if (footdist < 200) {
            foots = 100;
        } else if (footdist < 500) {
            foots = 200;
        } else if (footdist < 1000) {
            foots = 500;
        } else if (footdist < 2000) {
            foots = 1000;
        } else if (footdist < 5280) {
            foots = 2000;
        } else if (footdist < 10560) {
            foots = 5280;
        } else if (footdist < 26400) {
            foots = 10560;
        } else if (footdist < 52800) {
            foots = 26400;
        } else if (footdist < 105600) {
            foots = 52800;
        } else if (footdist < 264000) {
            foots = 105600;
        } else if (footdist < 528000) {
            foots = 264000;
        } else if (footdist < 1056000) {
            foots = 528000;
        } else if (footdist < 2640000) {
            foots = 1056000;
        } else if (footdist < 5280000) {
            foots = 2640000;
        } else if (footdist < 10560000) {
            foots = 5280000;
        } else if (footdist < 26400000) {
            foots = 10560000;
        } else if (footdist < 52800000) {
            foots = 26400000;
        } else {
            foots = 52800000;
        }

        return foots;
    }

    /**
     * Follows a 1-2-5 pattern from 2 m to 50 km. Between 100 km and 500 km the step stays at 100
     * km, and from 1000 km upward it is capped at 1000 km.
     */
    private int getScaleLineValueMeters(double mdist) {
        int meters = 0;
        // Meters
        if (mdist <= 5) {
            meters = 2;
        } else if (mdist < 10) {
            meters = 5;
        } else if (mdist < 20) {
            meters = 10;
        } else if (mdist < 50) {
            meters = 20;
        } else if (mdist < 100) {
            meters = 50;
        } else if (mdist < 200) {
            meters = 100;
        } else if (mdist < 500) {
            meters = 200;
        } else if (mdist < 1000) {
            meters = 500;
        } else if (mdist < 2000) {
            meters = 1000;
        } else if (mdist < 5000) {
            meters = 2000;
        } else if (mdist < 10000) {
            meters = 5000;
        } else if (mdist < 20000) {
            meters = 10000;
        } else if (mdist < 50000) {
            meters = 20000;
        } else if (mdist < 100000) {
            meters = 50000;
        } else if (mdist < 500000) {
            meters = 100000;
        } else if (mdist < 1000000) {
            meters = 500000;
        } else {
            meters = 1000000;
        }
        return meters;
    }
}
