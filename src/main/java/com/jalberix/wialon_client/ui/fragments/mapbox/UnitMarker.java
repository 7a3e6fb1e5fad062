/*
 * Wraps the map MarkerView for one unit, plus an optional name-label MarkerView, and receives the
 * unit's icon as a Picasso Target. Position, rotation, course and the direction flag are kept in
 * fields, so they can be set before any marker exists; setMarker then applies them through
 * refresh. When the icon arrives, it is combined with the direction bitmap into a bitmap of
 * markerSize pixels, and that bitmap is what the marker shows.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class UnitMarker implements Target {

  private MarkerViewOptions mMarkerOptions;

  private Bitmap mDirectionBitmap;
  private MarkerViewOptions mNameMarkerOptions;

  private LatLng mMarkerPosition;
  /**
   * -1 means no course is known yet; onBitmapLoaded then draws without direction.
   */
  private int mCourse = -1;
  private boolean mShowDirection = false;
  private int mMarkerRotation = 0;

  private Bitmap mIconBitmap;
  private Bitmap mIconWithDirectionBitmap;

  private MarkerView mMarker;
  private MarkerView mNameMarker;

  private Context context;

  /**
   * The three-argument constructor keeps 64. The context constructor replaces it with the
   * map_marker_size dimension.
   */
  private int markerSize = 64;

  public UnitMarker(Context context, MarkerViewOptions markerOptions, Bitmap directionBitmap,
                    MarkerViewOptions nameMarkerOptions) {
    this(markerOptions, directionBitmap, nameMarkerOptions);
    markerSize = context.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
    this.context = context;
  }

  public UnitMarker(MarkerViewOptions markerOptions, Bitmap directionBitmap,
                    MarkerViewOptions nameMarkerOptions) {
    this.mMarkerOptions = markerOptions;
    this.mDirectionBitmap = directionBitmap;
    this.mNameMarkerOptions = nameMarkerOptions;
  }

  public MarkerViewOptions getMarkerOptions(Context context) {
     return mMarkerOptions;
  }

  public MarkerViewOptions getNameMarkerOptions() {
    return mNameMarkerOptions;
  }

  /**
   * Applies the cached icon, rotation and position to the newly attached view.
   */
  public void setMarker(MarkerView marker) {
    this.mMarker = marker;
    refresh();
  }

  public void setNameMarkerOptions(MarkerViewOptions mNameMarkerOptions) {
    this.mNameMarkerOptions = mNameMarkerOptions;
  }

  /**
   * The previous label is taken off the map first. The new one is moved to the cached position if
   * there is one.
   */
  public void setNameMarker(MarkerView mNameMarker) {
    removeName();
    this.mNameMarker = mNameMarker;
    if (mMarkerPosition != null) {
      this.mNameMarker.setPosition(mMarkerPosition);
    }
  }

  public Marker getMarker() {
    return mMarker;
  }

  public Marker getNameMarker() {
    return mNameMarker;
  }

  /**
   * Until setPosition is called, the position comes from the original options.
   */
  public LatLng getLatLng() {
    if (mMarkerPosition != null) {
      return mMarkerPosition;
    } else {
      return mMarkerOptions.getPosition();
    }
  }

  public void remove() {
    if (mMarker != null) {
      mMarker.remove();
      mMarker = null;
    }
    if (mNameMarker != null) {
      mNameMarker.remove();
      mNameMarker = null;
    }
  }

  public void removeName() {
    if (mNameMarker != null) {
      mNameMarker.remove();
      mNameMarker = null;
    }
  }

  /**
   * Only the cached bitmaps are dropped; the icon already on the map stays until a new bitmap is
   * applied.
   */
  public void removeIcon() {
    mIconBitmap = null;
    mIconWithDirectionBitmap = null;
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    mIconBitmap = bitmap;
    if (mCourse != -1 && mShowDirection) {
      updateDirectionAndVisibility(mCourse, true);
    } else {
      updateDirectionAndVisibility(0, false);
    }
  }

  @Override
  public void onBitmapFailed(Drawable errorDrawable) {
  }

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {
  }

  /**
   * Course and flag are saved even when a bitmap is missing, so a later onBitmapLoaded reuses
   * them. The icon is rebuilt only when both bitmaps exist, and errors are only logged.
   */
  public void updateDirectionAndVisibility(int course, boolean showDirection) {
    try {
      mCourse = course;
      mShowDirection = showDirection;
      if (mIconBitmap != null && mDirectionBitmap != null) {
        mIconWithDirectionBitmap = BitmapUtils.drawMarkerBitmapWithDirection(mIconBitmap, mDirectionBitmap,
                course, showDirection, markerSize);
        if (mMarker != null) {
          mMarker.setIcon(IconFactory.getInstance(context).fromBitmap(mIconWithDirectionBitmap));
          mMarker.setAnchor(0.5f, 0.5f);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The position is cached so a marker or label attached later gets it too.
   */
  public void setPosition(LatLng position) {
    mMarkerPosition = position;
    if (mMarker != null) {
      mMarker.setPosition(mMarkerPosition);
    }
    if (mNameMarker != null) {
      mNameMarker.setPosition(mMarkerPosition);
    }
  }

  public void setRotation(int rotation) {
    this.mMarkerRotation = rotation;
    if (mMarker != null) {
      mMarker.setRotation(mMarkerRotation);
    }
  }

  /**
   * The icon is applied only when both a composite bitmap and a context exist. Rotation is applied
   * every time, and the position only once it is known.
   */
  private void refresh() {
    if (mMarker != null) {
      if (mIconWithDirectionBitmap != null && context != null) {
        mMarker.setIcon(IconFactory.getInstance(context).fromBitmap(mIconWithDirectionBitmap));
        mMarker.setAnchor(0.5f, 0.5f);
      }
      mMarker.setRotation(mMarkerRotation);
      if (mMarkerPosition != null) {
        mMarker.setPosition(mMarkerPosition);
        if (mNameMarker != null) {
          mNameMarker.setPosition(mMarkerPosition);
        }
      }
    }
  }
}
