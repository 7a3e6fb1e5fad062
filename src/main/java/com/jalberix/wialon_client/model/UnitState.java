/*
 * Adds display helpers to Event for a unit's current state. getStateDrawable returns the parking
 * bitmap for STATE_PARKING, the default bitmap passed through BitmapUtils.getSpeedBitmap with
 * speedText for trips and stops, and the default bitmap for any other state.
 */
package com.jalberix.wialon_client.model;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;

public class UnitState extends Event {


    public Bitmap getStateDrawable(Bitmap defaultBitmap, Bitmap parkingBmp, String speedText) {
        Bitmap bitmap = defaultBitmap;
        switch (state) {
            case STATE_PARKING:
                bitmap = parkingBmp;
                break;
            case STATE_TRIP:
            case STATE_STOP:
                bitmap = BitmapUtils.getSpeedBitmap(defaultBitmap, speedText);
                break;
        }
        return bitmap;
    }

    public Spanned getStartAt(int secondarySpanColor, DateFormat timeFormat) {
        Spanned formattedEventTime;
        // from must be set; a start time falling today is shown as a time using timeFormat, any
        // other as a date.
        if (TimeUtils.isToday(from.t)) {
            formattedEventTime = UnitEventsUtils.getFormattedEventTime(from.t, timeFormat, secondarySpanColor);

        } else {
            formattedEventTime = UnitEventsUtils.getFormattedEventDate(from.t, secondarySpanColor);
        }
        // When formatting yields empty or null text, " - " is shown instead.
        if (TextUtils.isEmpty(formattedEventTime)){
            formattedEventTime = new SpannableString(" - ");
        }
        return formattedEventTime;
    }

}
