/*
 * Builds map marker bitmaps, either from an icon-font glyph named by a string resource or from a
 * vector drawable with centred text, and checks whether two cluster lists hold the same markers.
 * The timeline bitmap method keeps one static Paint that it creates on first use and reuses across
 * calls, resizing its text on each call.
 */
package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalberix.wialon_client.utils.UIUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapboxUtils {

	
	/**
	 * Sizes the bitmap to the glyph's measured bounds plus 10%; with border set, a white stroked
	 * copy is drawn first so the filled glyph lands on top of it.
	 */
	public static BitmapDrawable getMarkerDrawable(Activity context, int size, int drawableId, int backgroundColor, boolean border) {

		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(backgroundColor);
		textPaint.setTextSize(UIUtils.dpToPx((float) size));
		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/wialon_icons_font.ttf"));
		textPaint.setTextAlign(Paint.Align.CENTER);

		String text = context.getString(drawableId);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Example: glyph bounds of 40x30 give a 44x33 bitmap; a glyph with zero width or height
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap((int) (bounds.width() * 1.1f), (int) (bounds.height() * 1.1f), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if(border) {
			Paint textStrokePaint = new Paint();
			textStrokePaint.setTextSize(UIUtils.dpToPx((float) size));
			textStrokePaint.setStyle(Paint.Style.STROKE);
			textStrokePaint.setStrokeWidth(4f);
			textStrokePaint.setColor(Color.WHITE);  
			textStrokePaint.setAntiAlias(true);
			textStrokePaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/wialon_icons_font.ttf"));
			textStrokePaint.setTextAlign(Paint.Align.CENTER);
			// Baseline is the height minus half the spare margin (integer division) minus the
			// descent: for 33 and 30 that is 32 minus the descent.
			canvas.drawText(text, bitmap.getWidth() / 2, (bitmap.getHeight() - (bitmap.getHeight() - bounds.height()) / 2)- textPaint.descent(), textStrokePaint);    
		}

		canvas.drawText(text, bitmap.getWidth() / 2, (bitmap.getHeight() - (bitmap.getHeight() - bounds.height()) / 2)- textPaint.descent(), textPaint);

		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	private static Paint textMarkerPaint;
	public static Bitmap getTimelineMarkerBitmap(Drawable vectorDrawable, String text, float density) {

		Bitmap bitmap = null;
		
		try {

			// Intrinsic size is divided by density, so 96x96 at density 3 becomes 32x32.
			int width = (int) (vectorDrawable.getIntrinsicWidth() / density);
			int height = (int) (vectorDrawable.getIntrinsicHeight() / density);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			vectorDrawable.setBounds(0, 0, width, height);
			vectorDrawable.draw(canvas);

			if(textMarkerPaint == null) {
				textMarkerPaint = new Paint();
				textMarkerPaint.setColor(Color.parseColor("#ffffff"));
				textMarkerPaint.setAntiAlias(true);
				textMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				textMarkerPaint.setTextAlign(Paint.Align.CENTER);
			}
			
			// Text size tracks the bitmap height, e.g. 32 / 2.2 ≈ 14.5, and the baseline sits at
			// height / 1.7.
			textMarkerPaint.setTextSize(canvas.getHeight() / 2.2f);
			canvas.drawText(text, canvas.getWidth() / 2, canvas.getHeight() / 1.7f, textMarkerPaint);

		} catch(Exception e) {
			// return whatever has been drawn so far
		}
		
		return bitmap;
	}
	
	/**
	 * Both lists are sorted in place by the first marker's text, case-insensitively, then compared
	 * position by position; null lists or unequal sizes give false, and every cluster needs at
	 * least one marker for the comparator.
	 */
	public static boolean clustersAreEqual(List<UnitMarkerCluster> clusters1, List<UnitMarkerCluster> clusters2) {

		ClustersComparator clustersComparator = new ClustersComparator();
		
		if(clusters1 == null || clusters2 == null || clusters1.size() != clusters2.size())
			return false;

		Collections.sort(clusters1, clustersComparator);
		Collections.sort(clusters2, clustersComparator);

		for(int i = 0; i < clusters1.size(); i++) {

			// This relies on the equals of the marker lists, so marker order within each cluster
			// matters.
			if(!clusters1.get(i).getUnitMarkers().equals(clusters2.get(i).getUnitMarkers()))
				return false;
		}

		return true;
	}

	private static class ClustersComparator implements Comparator<UnitMarkerCluster> {

		@Override
		public int compare(UnitMarkerCluster first, UnitMarkerCluster second) {
			return String.CASE_INSENSITIVE_ORDER.compare(first.getUnitMarkers().get(0).toString(), second.getUnitMarkers().get(0).toString());
		}
	}
}
