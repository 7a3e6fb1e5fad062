// Stand-in for the Mapbox SDK's Marker: keeps position and icon; identity equality.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker extends Annotation {
    private LatLng mPosition;
    private Icon mIcon;
    float mAnchorU;
    float mAnchorV;

    Marker(LatLng position, Icon icon, float anchorU, float anchorV) {
        mPosition = position;
        mIcon = icon;
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public void setIcon(Icon icon) {
        mIcon = icon;
    }

    /**
     * True when the screen point (x, y) falls on the icon as drawn at {@code (px, py)}, the
     * marker position on screen; a marker without an icon counts as a square of {@code size} px.
     */
    public boolean hit(float x, float y, float px, float py, float size) {
        float w = mIcon != null ? mIcon.getBitmap().getWidth() : size;
        float h = mIcon != null ? mIcon.getBitmap().getHeight() : size;
        float left = px - mAnchorU * w;
        float top = py - mAnchorV * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }
}
