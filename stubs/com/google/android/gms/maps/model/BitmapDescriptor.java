// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): holds the marker image (none for a resource icon).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
