/*
 * Static helpers that decode, crop and compose Android bitmaps for on-screen icons: sampled
 * decoding from resources, circular crops, a marker icon with an optional course arrow around it,
 * outlined text labels, cluster badges and a speed overlay. The text-drawing methods create their
 * Paint objects lazily in static fields on first use. Each later call resets the size and colour
 * on those same shared instances. calculateInSampleSize expects options already filled by a
 * bounds-only decode, and decodeSampledBitmapFromResource runs that decode first.
 */
package com.jalberix.wialon_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public class BitmapUtils {

    /**
     * Each Paint below is built on first use by the one method that draws with it, then kept and
     * reconfigured on later calls.
     */
    private static Paint mSpeedMetricTextPaint;

    private static Paint mSpeedValueTextPaint;

    private static Paint mTextAsBitmapPaint;

    private static Paint mTextAsBitmapPaintStroke;

    private static Paint mClusterRectBorderPaint;

    private static Paint mClusterRectBackgroundPaint;

    private static Paint mClusterTextPaint;

    /**
     * Decodes in two passes: the first reads only the image dimensions, and the second decodes
     * pixels at the sample size derived from them.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the decode only fills outWidth and outHeight and allocates no
        // pixels, so the returned value is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be cleared before the real decode, or the second call would again return no pixel
        // data.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so the sampled image stays roughly
     * at least the requested size in the less oversized dimension. For example, a 2000x1000 source
     * with a 500x500 request gives a width ratio of 4 and a height ratio of 2, so the result is 2.
     * The result is 1 when neither side exceeds the request. Rounding means a side only 1.4 times
     * too large also yields 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * First fills a circle with strokeColor, then paints the same circle with a shader over the
     * scaled image. strokeColor therefore shows only through translucent image pixels and the
     * anti-aliased rim.
     */
    public static Bitmap getCircularBitmapViaShader(Bitmap source, int strokeColor) {
        int targetWidth = Math.min(source.getWidth(), source.getHeight());

        Bitmap target = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_8888);

        // The source is squeezed to a square rather than cropped, so a 200x100 source becomes
        // 100x100 with its width halved.
        Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetWidth, true);

        BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(target);
        float radius = targetWidth / 2f;

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, paint);
        return target;
    }

    /**
     * Draws an opaque circle, then blends the scaled bitmap with SRC_IN, so image pixels survive
     * only inside the circle and everything outside stays transparent.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);


        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());

        // size / 2 is integer division done before conversion to float, so an odd size such as 101
        // gives a radius of 50.0.
        float radius = size / 2;

        final RectF rectFRoundedBitmap = new RectF(0, 0, size,
                size);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, which becomes the area outside the circle once
        // SRC_IN is applied.
        canvas.drawARGB(0, 0, 0, 0);

        // circle
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha, which here is
        // the circle drawn just before.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, rect, rectFRoundedBitmap, paint);
        return output;
    }

    /**
     * Scales the source to fit a size x size square while keeping its aspect ratio, and centres it
     * on a transparent square. When rotate is true, it places that square on a larger canvas and
     * draws the marker on a ring around it, turned by course degrees.
     */
    public static Bitmap drawMarkerBitmapWithDirection(Bitmap source, Bitmap marker, int course, boolean rotate, int size){

        int width = source.getWidth();
        int height = source.getHeight();

        int newWidth, newHeight;
        // The longer side becomes size and the other is scaled proportionally. For example, a
        // 200x100 source with size 64 gives newWidth 64 and newHeight 100*64/200 = 32.
        if (width >= height) {
            newHeight = height * size / width;
            newWidth = size;
        } else {
            newWidth = width * size / height;
            newHeight = size;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
        Bitmap bitmapResult;

        // newBitmap is always size x size, so the larger-side checks below always yield canvasSize
        // equal to size.
        Bitmap newBitmap = Bitmap.createBitmap(size, size, scaledBitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);

        canvas.drawColor(Color.TRANSPARENT);

        int centerX = (size / 2);
        int centerY = (size / 2);

        canvas.drawBitmap(scaledBitmap, centerX - (newWidth / 2), centerY - (newHeight / 2), null);

        if(rotate){
            // diff is an eighth of the marker height and is added as an extra gap between the icon
            // and the marker ring.
            int diff = marker.getHeight() / 8;
            int canvasSize = 0;
            if (newBitmap.getHeight() > newBitmap.getWidth()) {
                canvasSize = newBitmap.getHeight();
            } else {
                canvasSize = newBitmap.getWidth();
            }

            int markerSize = 0;
            if (marker.getHeight() > marker.getWidth()) {
                markerSize = marker.getHeight();
            } else {
                markerSize = marker.getWidth();
            }

            // The margin on each side fits the marker plus the gap. For example, size 64 with a
            // 16x16 marker gives diff 2 and a 64 + 2*18 = 100 pixel square.
            Bitmap b = Bitmap.createBitmap(canvasSize + 2 * (markerSize + diff), canvasSize + 2 * (markerSize + diff), newBitmap.getConfig());
            Canvas canvas1 = new Canvas(b);

            centerX = canvas1.getWidth() / 2;
            centerY = canvas1.getHeight() / 2;

            canvas1.drawBitmap(newBitmap, centerX - (newBitmap.getWidth() / 2), centerY - (newBitmap.getHeight() / 2), null);
            // place the direction marker on a circle around the icon, turned by the course
            float x = (float) (centerX + (canvas1.getHeight() / 2 - markerSize / 2 + diff / 2) * Math.cos((course - 90) * Math.PI / 180));
            float y = (float) (centerY + (canvas1.getHeight() / 2 - markerSize / 2 + diff / 2) * Math.sin((course - 90) * Math.PI / 180));
            // Rotating about the marker's own centre turns only the marker bitmap drawn next,
            // leaving the already drawn icon upright.
            canvas1.rotate(course, x, y);
            canvas1.drawBitmap(marker, x - markerSize / 2, y - markerSize / 2, null);
            bitmapResult = b;
        }else{
            bitmapResult = newBitmap;
        }

        return bitmapResult;
    }

    /**
     * Renders bold text at 15 * density pixels, first with a 4-pixel white stroke and then with a
     * fill in textColor. The result sits on a transparent bitmap padded by 8 pixels in each
     * dimension.
     */
    public static Bitmap textAsBitmap(String text, float density, int textColor) {

        if (mTextAsBitmapPaint == null) {
            mTextAsBitmapPaint = new Paint();
            mTextAsBitmapPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mTextAsBitmapPaint.setAntiAlias(true);
            mTextAsBitmapPaint.setTextAlign(Paint.Align.LEFT);
        }
        final int textSizeInSP = 15;
        mTextAsBitmapPaint.setTextSize((int) (textSizeInSP * density));
        mTextAsBitmapPaint.setColor(textColor);

        if (mTextAsBitmapPaintStroke == null) {
            mTextAsBitmapPaintStroke = new Paint();
            mTextAsBitmapPaintStroke.setStyle(Paint.Style.STROKE);
            mTextAsBitmapPaintStroke.setStrokeWidth(4);
            mTextAsBitmapPaintStroke.setColor(Color.WHITE);
            mTextAsBitmapPaintStroke.setAntiAlias(true);
            mTextAsBitmapPaintStroke.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mTextAsBitmapPaintStroke.setTextAlign(Paint.Align.LEFT);
        }
        mTextAsBitmapPaintStroke.setTextSize((int) (textSizeInSP * density));
        // The baseline is the rounded ascent, so the tops of the glyphs start near y = 0. Adding
        // the descent gives the full text height.
        float baseline = (int) (-mTextAsBitmapPaintStroke.ascent() + 0.5f);
        float textWidth = mTextAsBitmapPaintStroke.measureText(text);
        float textHeight = baseline + mTextAsBitmapPaintStroke.descent();
        int BITMAP_PADDING = (int) (1 * 8f);
        textWidth += BITMAP_PADDING;
        textHeight += BITMAP_PADDING;

        Bitmap image = Bitmap.createBitmap((int) (textWidth + 0.5f) == 0 ? 1 : (int) (textWidth + 0.5f),
                (int) (textHeight + 0.5f) == 0 ? 1 : (int) (textHeight + 0.5f),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The stroke is drawn before the fill, so the fill covers the inner half of the outline
        // and only a white halo remains around the glyphs.
        canvas.drawText(text, 0, baseline, mTextAsBitmapPaintStroke);
        canvas.drawText(text, 0, baseline, mTextAsBitmapPaint);
        return image;
    }

    /**
     * Builds a rounded badge holding text, with a white border and a background in color. It then
     * joins the badge with the member icon, placing the badge so it overlaps the icon at 85% of
     * the icon's width.
     */
    public static Bitmap markerClusterBitmap(Bitmap bitmapMemberCluster, String text, float density, int color) {
        if (mClusterRectBorderPaint == null) {
            mClusterRectBorderPaint = new Paint();
            mClusterRectBorderPaint.setAntiAlias(true);
            mClusterRectBorderPaint.setColor(Color.WHITE);
        }
        if (mClusterRectBackgroundPaint == null) {
            mClusterRectBackgroundPaint = new Paint();
            mClusterRectBackgroundPaint.setAntiAlias(true);
        }
        mClusterRectBackgroundPaint.setColor(color);
        if (mClusterTextPaint == null) {
            mClusterTextPaint = new Paint();
            mClusterTextPaint.setAntiAlias(true);
            mClusterTextPaint.setColor(Color.WHITE);
            mClusterTextPaint.setTextAlign(Paint.Align.CENTER);
        }
        final int textSizeInSp = 14;
        mClusterTextPaint.setTextSize((int) (textSizeInSp * density));

        float textSize = (int) (-mClusterTextPaint.ascent() + 0.5f);
        int textHeight = (int) (mClusterTextPaint.descent() + textSize + 0.5f);
        float textWidth = (int) (mClusterTextPaint.measureText(text) + 0.5f);

        float rectHeight = textHeight;
        // The badge is at least twice as wide as it is tall. It widens to 1.4 times the text width
        // once the text exceeds about 91% of that minimum. For example, with height 20 the minimum
        // is 40, and text 38 wide gives 41.8 > 40, so the width becomes 53.
        float rectWidth = 2 * textHeight;//add padding
        if (1.1 * textWidth > rectWidth) {
            rectWidth = (int) (textWidth * 1.4);
        }

        Bitmap clasterTextBitmap = Bitmap.createBitmap((int) (rectWidth),
                (int) (rectHeight * 1),
                Bitmap.Config.ARGB_8888);


        Canvas clusterTextCanvas = new Canvas(clasterTextBitmap);

        // A corner radius of half the height gives the badge semicircular ends. The 1/15 height
        // inset leaves the outer white rectangle showing as a border.
        final float cornerRadius = clasterTextBitmap.getHeight() / 2;
        // Square padding
        final int padding = clasterTextBitmap.getHeight() / 15;
        // external square
        RectF rectOut = new RectF(0, 0, clasterTextBitmap.getWidth(), clasterTextBitmap.getHeight());
        // internal square
        RectF rectIn = new RectF(padding, padding,
                clasterTextBitmap.getWidth() - padding, clasterTextBitmap.getHeight() - padding);

        // draw rect Out for border
        clusterTextCanvas.drawRoundRect(rectOut, cornerRadius, cornerRadius, mClusterRectBorderPaint);

        // draw rect In for background
        clusterTextCanvas.drawRoundRect(rectIn, cornerRadius, cornerRadius, mClusterRectBackgroundPaint);

        // draw text
        clusterTextCanvas.drawText(text, clasterTextBitmap.getWidth() / 2, textSize, mClusterTextPaint);
        // The composite is as tall as the member icon, and the badge is drawn at its top edge.
        int widthCompositeImage = (int) (bitmapMemberCluster.getWidth() * 0.85 + clasterTextBitmap.getWidth());
        int heightCompositeImage = bitmapMemberCluster.getHeight();
        Bitmap compositeImage = Bitmap.createBitmap(widthCompositeImage, heightCompositeImage, Bitmap.Config.ARGB_8888);

        Canvas compositeImageCanvas = new Canvas(compositeImage);

        compositeImageCanvas.drawBitmap(bitmapMemberCluster, 0, 0, null);

        compositeImageCanvas.drawBitmap(clasterTextBitmap, (int) (bitmapMemberCluster.getWidth() * 0.85), 0, null);

        return compositeImage;
    }

    /**
     * Expects formattedSpeed to hold a value and a unit separated by a space. It draws both
     * centred over a copy of the background, with the value larger above the unit. Any exception,
     * such as a string with no space making split[1] out of range, returns the original bitmap
     * unchanged.
     */
    public static Bitmap getSpeedBitmap(Bitmap originalSpeedBitmap, String formattedSpeed) {
        try {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap finalBitmap = Bitmap.createBitmap(originalSpeedBitmap.getWidth(), originalSpeedBitmap.getHeight(), conf);

            String[] split = formattedSpeed.split(" ");
            String speed = split[0];
            String metric = split[1];

            Canvas canvas = new Canvas(finalBitmap);

            canvas.drawBitmap(originalSpeedBitmap, 0, 0, null);

            if (mSpeedValueTextPaint == null) {
                mSpeedValueTextPaint = new Paint();
                mSpeedValueTextPaint.setColor(Color.parseColor("#17A339"));
                mSpeedValueTextPaint.setAntiAlias(true);
                mSpeedValueTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                mSpeedValueTextPaint.setTextAlign(Paint.Align.CENTER);
            }
            // Text sizes scale with the bitmap height. A 110-pixel image gets a 50-pixel value and
            // a unit of about 29.7 pixels.
            mSpeedValueTextPaint.setTextSize(canvas.getHeight() / 2.2f);
            if (mSpeedMetricTextPaint == null) {
                mSpeedMetricTextPaint = new Paint();
                mSpeedMetricTextPaint.setColor(Color.parseColor("#17A339"));
                mSpeedMetricTextPaint.setTextAlign(Paint.Align.CENTER);
                mSpeedMetricTextPaint.setAntiAlias(true);
            }
            mSpeedMetricTextPaint.setTextSize(canvas.getHeight() / 3.7f);

            canvas.drawText(speed, (canvas.getWidth()) / 2, canvas.getHeight() / 1.8f, mSpeedValueTextPaint);
            canvas.drawText(metric, (canvas.getWidth()) / 2, (canvas.getHeight()) / (float) 1.3, mSpeedMetricTextPaint);
            return finalBitmap;
        } catch (Exception e) {
            return originalSpeedBitmap;
        }
    }
}
