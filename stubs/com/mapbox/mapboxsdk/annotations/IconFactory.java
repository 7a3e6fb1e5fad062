// Stand-in for the Mapbox SDK's IconFactory: makes icons from bitmaps or drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconFactory {
    private static IconFactory sInstance;

    private final Context mContext;

    private IconFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (sInstance == null)
            sInstance = new IconFactory(context);
        return sInstance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    /** The drawable drawn at its intrinsic size (1 px where it has none). */
    public Icon fromResource(int resourceId) {
        Drawable drawable = mContext.getResources().getDrawable(resourceId, mContext.getTheme());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new Icon(bitmap);
    }
}
