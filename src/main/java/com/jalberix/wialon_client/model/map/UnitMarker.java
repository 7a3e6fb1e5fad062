/*
 * Keeps a unit's icon marker and its separate name-label marker in step, and acts as a Picasso
 * load target for the unit icon. Position, rotation, course and direction visibility are stored in
 * fields, so they survive while no Marker exists; setMarker then replays them through refresh, and
 * setPosition moves both markers together. When the icon bitmap arrives, or
 * updateDirectionAndVisibility is called, BitmapUtils composes the icon with the direction bitmap
 * and the result is pushed to the marker, anchored at its centre. MarkerOptions are handed out
 * through getters, and the resulting Marker objects come back through setMarker and setNameMarker.
 */
package com.jalberix.wialon_client.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class UnitMarker implements Target {

    private MarkerOptions mMarkerOptions;
    private MarkerOptions mNameMarkerOptions;
    private Marker mMarker;
    private Marker mNameMarker;

    /**
     * -1 means no course is known yet. While it stays -1, onBitmapLoaded draws the plain icon even
     * if direction showing is on.
     */
    private int mCourse = -1;
    private boolean mShowDirection = false;
    /**
     * Pixel size passed to the bitmap composer. It is 64 unless the Context constructor reads it
     * from the map_marker_size dimension resource.
     */
    private int markerSize = 64;

    private Bitmap mIconBitmap;
    /**
     * Composite of the icon and the direction image. It stays null until both mIconBitmap and
     * mDirectionBitmap are present, and refresh applies it only when it is non-null.
     */
    private Bitmap mIconWithDirectionBitmap;
    private Bitmap mDirectionBitmap;
    /**
     * Latest position from setPosition. While it is null, getLatLng falls back to the position in
     * mMarkerOptions.
     */
    private LatLng mMarkerPosition;
    private int mMarkerRotation = 0;

    public UnitMarker(MarkerOptions markerOptions, Bitmap directionBitmap, MarkerOptions nameMarkerOptions){
        mMarkerOptions = markerOptions;
        mDirectionBitmap = directionBitmap;
        mNameMarkerOptions = nameMarkerOptions;
    }

    public UnitMarker(Context ctx, MarkerOptions markerOptions, Bitmap directionBitmap, MarkerOptions nameMarkerOptions){
        this(markerOptions, directionBitmap, nameMarkerOptions);
        markerSize = ctx.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
    }

    public MarkerOptions getMarkerOptions(Context context) {
        return mMarkerOptions;
    }

    public MarkerOptions getNameMarkerOptions(){
        return mNameMarkerOptions;
    }

    /**
     * Applies any stored composite icon, rotation and position to the new marker, so updates made
     * before a marker existed are not lost.
     */
    public void setMarker(Marker marker) {
        mMarker = marker;
        refresh();
    }

    public void setNameMarkerOptions(MarkerOptions markerOptions){
        mNameMarkerOptions = markerOptions;
    }

    public void setNameMarker(Marker marker){
        // The previous label is taken off the map first, so replacing it does not leave a stale
        // label behind.
        removeName();
        mNameMarker = marker;
        // Moves the label to the last known unit position. Without one, it stays where its own
        // options placed it.
        if (mMarkerPosition != null){
            mNameMarker.setPosition(mMarkerPosition);
        }
    }

    public Marker getMarker(){
        return mMarker;
    }

    public Marker getNameMarker(){
        return mNameMarker;
    }

    public LatLng getLatLng(){
        return  (mMarkerPosition != null) ? mMarkerPosition : mMarkerOptions.getPosition();
    }

    /**
     * Takes both markers off the map and clears the references. Bitmaps, course, rotation and
     * position are kept, so a later setMarker restores the same look and place.
     */
    public void remove() {
        if (mMarker != null){
            mMarker.remove();
            mMarker = null;
        }

        if (mNameMarker != null){
            mNameMarker.remove();
            mNameMarker = null;
        }
    }

    public void removeName(){
        if (mNameMarker != null){
            mNameMarker.remove();
            mNameMarker = null;
        }
    }

    /**
     * Drops only the cached bitmaps. A marker already on the map keeps its icon, and later
     * direction updates are skipped until a new icon loads.
     */
    public void removeIcon(){
        mIconBitmap = null;
        mIconWithDirectionBitmap = null;
    }


    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        mIconBitmap = bitmap;
        // With no known course or direction hidden, the plain icon is drawn with course 0. This
        // also resets mCourse to 0 and mShowDirection to false.
        if (mCourse != -1 && mShowDirection) {
            updateDirectionAndVisibility(mCourse, true);
        } else {
            updateDirectionAndVisibility(0, false);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) { }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }
    
    /**
     * Course and flag are stored before the bitmap check, so they take effect once the icon loads
     * even if a bitmap is missing now. Drawing errors are printed and swallowed, and the marker
     * keeps its previous icon.
     */
    public void updateDirectionAndVisibility(int course, boolean isShown){
        try {
            mCourse = course;
            mShowDirection = isShown;
            if (mIconBitmap != null && mDirectionBitmap != null){
                mIconWithDirectionBitmap = BitmapUtils.drawMarkerBitmapWithDirection(mIconBitmap, mDirectionBitmap,
                        course, isShown, markerSize);
                if (mMarker != null){
                    mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mIconWithDirectionBitmap));
                    // Centre anchor (0.5, 0.5) instead of the Maps default of bottom-centre, so
                    // the composed image sits centred on the unit position.
                    mMarker.setAnchor(0.5F, 0.5F);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stored even without a marker, so refresh can apply it later. The name label always follows
     * the icon.
     */
    public void setPosition(LatLng pos){
        mMarkerPosition = pos;
        if (mMarker != null){
            mMarker.setPosition(pos);
        }
        if (mNameMarker != null){
            mNameMarker.setPosition(pos);
        }
    }

    public void setRotation(int rotation){
        mMarkerRotation = rotation;
        if (mMarker != null){
            mMarker.setRotation(mMarkerRotation);
        }
    }

    /**
     * Does nothing until a marker is set. The label is moved only when a position was set
     * explicitly.
     */
    private void refresh() {
        if (mMarker != null){
            if (mIconWithDirectionBitmap != null) {
                mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mIconWithDirectionBitmap));
                mMarker.setAnchor(0.5F, 0.5F);
            }
            mMarker.setRotation(mMarkerRotation);
            if (mMarkerPosition != null){
                mMarker.setPosition(mMarkerPosition);
                if (mNameMarker != null){
                    mNameMarker.setPosition(mMarkerPosition);
                }
            }
        }
    }
}
