// Stand-in for Google Maps' Marker (play-services-maps): keeps position, icon, anchor, rotation, z-index and visibility; identity equality.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;
    private float mZIndex;
    private boolean mVisible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mMap.removeMarker(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * True when the screen point (x, y) falls on the icon as drawn at {@code (px, py)}, the
     * marker position on screen; an icon without a bitmap counts as a square of {@code size} px.
     */
    public boolean hit(float x, float y, float px, float py, float size) {
        float w = mIcon != null && mIcon.mBitmap != null ? mIcon.mBitmap.getWidth() : size;
        float h = mIcon != null && mIcon.mBitmap != null ? mIcon.mBitmap.getHeight() : size;
        float left = px - mAnchorU * w;
        float top = py - mAnchorV * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }
}
