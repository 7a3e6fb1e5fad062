/*
 * Builds bitmaps for Google Map markers and compares marker clusters. getMarkerDrawable draws one
 * glyph from a bundled icon font in a given color, with an optional white outline beneath it.
 * getTimelineMarkerBitmap scales a drawable and writes centered bold white text over it, using one
 * Paint shared across calls. clustersAreEqual sorts both cluster lists by the text of their first
 * unit marker and then compares them pair by pair.
 */
package com.jalberix.wialon_client.ui.fragments.googlemap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.model.map.UnitMarkerCluster;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GooglemapUtils {
    /**
     * Created on the first getTimelineMarkerBitmap call and reused after that; its text size is
     * reset on every call to fit the current bitmap.
     */
    private static Paint textMarkerPaint;

    /**
     * sizeDp is used as the text size in dp, so it sets the size of the icon-font glyph.
     */
    public static BitmapDrawable getMarkerDrawable(Activity activity, int sizeDp, int iconResId, int color, boolean
                                                    withBorder) {
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);// text color
        textPaint.setTextSize(UIUtils.dpToPx(sizeDp));
        textPaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/wialon_icons_font.ttf"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        final String icon = activity.getString(iconResId);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(icon, 0, icon.length(), textBounds);

        // The bitmap is 10% larger than the glyph bounds, truncated to int: bounds of 40 x 50 px
        // give a 44 x 55 bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) (textBounds.width() * 1.1f), (int) (textBounds.height() * 1.1f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The outline is drawn first, so the filled glyph drawn after it covers the inner half of
        // the 4 px stroke and leaves a white rim of about 2 px.
        if (withBorder) {
            Paint strokePaint = new Paint();
            strokePaint.setTextSize(UIUtils.dpToPx(sizeDp));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/wialon_icons_font.ttf"));
            strokePaint.setTextAlign(Paint.Align.CENTER);
            float yPos = (canvas.getHeight() - (canvas.getHeight() - textBounds.height()) / 2 - textPaint.descent());
            canvas.drawText(icon, canvas.getWidth() / 2, yPos, strokePaint);
        }
        // The integer half of the spare height is taken off the bottom, then the descent: a 55 px
        // canvas with 50 px bounds gives a baseline of 55 - 2 - descent.
        float yPos = (canvas.getHeight() - (canvas.getHeight() - textBounds.height()) / 2 - textPaint.descent());
        canvas.drawText(icon, canvas.getWidth() / 2, yPos, textPaint);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    /**
     * Base method for creating timeline markers (pins)
     *
     * @param d          - drawable to draw
     * @param text       - text which will be drawn
     * @param sizeScaler - divider applied to drawable's size
     * @return created Bitmap
     */
    public static Bitmap getTimelineMarkerBitmap(Drawable d, String text, float sizeScaler) {
        Bitmap bitmap = null;
        // Any exception, such as createBitmap rejecting a zero size caused by a large scaler, is
        // ignored, and the method returns null or a partly drawn bitmap.
        try {
            //Calculate size modified by scaler
            int width = (int) (d.getIntrinsicWidth() / sizeScaler);
            int height = (int) (d.getIntrinsicHeight() / sizeScaler);

            //Create bitmap from drawable
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, width, height);
            d.draw(canvas);

            //Create paint to write text in center of bubble
            if (textMarkerPaint == null) {
                textMarkerPaint = new Paint();
                textMarkerPaint.setColor(Color.parseColor("#ffffff")); // color of text
                textMarkerPaint.setAntiAlias(true);
                textMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                textMarkerPaint.setTextAlign(Paint.Align.CENTER);
            }
            // Text size and baseline follow the bitmap height: a 44 px bitmap gets 20 px text with
            // its baseline at about 25.9 px, and CENTER alignment puts it at half the width.
            textMarkerPaint.setTextSize(canvas.getHeight() / 2.2f); // size of font
            canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight() / 1.7f,
                    textMarkerPaint);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Sorts both of the caller's lists in place, then compares the unit marker lists of the
     * clusters at equal positions. Null lists or different sizes give false, and two empty lists
     * give true.
     */
    public static boolean clustersAreEqual(List<UnitMarkerCluster> oldClusters, List<UnitMarkerCluster> newClusters) {
        Comparator<UnitMarkerCluster> compare = new ClustersComparator();
        if (oldClusters != null && newClusters != null && oldClusters.size() == newClusters.size()) {
            Collections.sort(oldClusters, compare);
            Collections.sort(newClusters, compare);
            for (int i = 0; i < oldClusters.size(); i++) {
                if (!oldClusters.get(i).getUnitMarkers().equals(newClusters.get(i).getUnitMarkers())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static class ClustersComparator implements Comparator<UnitMarkerCluster> {

        @Override
        public int compare(UnitMarkerCluster cluster1, UnitMarkerCluster cluster2) {
            // Orders clusters case-insensitively by the text of their first unit marker, so each
            // cluster must hold at least one marker.
            return String.CASE_INSENSITIVE_ORDER.compare(cluster1.getUnitMarkers().get(0).toString(),
                    cluster2.getUnitMarkers().get(0).toString());
        }
    }
}
