/*
 * Binds rows of a notification cursor, read by the columns time, notification_name, params, text
 * and unit_id, to item views. For each row it formats the time, dims rows older than one day,
 * parses the JSON params for a unit name ("unm") and id ("uid"), and shows the unit icon from the
 * Session, from a static cache, or after an asynchronous search. It then builds the row text with
 * the notification name colored and the unit name clickable, and reports clicks to a
 * SpannableClickListener. Display mode and single-item mode, set through changeCursor, decide
 * whether the unit name and icon and the notification name prefix appear.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.views.LinkifiedTextView;
import com.jalberix.wialon_client.ui.views.utils.DisableScrollingLinkMovementMethod;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter class for Alarms list
 */
public class ContentAdapter extends CursorAdapter {
    /**
     * Static, so all adapter instances share it and it outlives them; bindView fills it from
     * search results and only clear() empties it.
     */
    private static Map<Long, Unit> mUnitsCache = new HashMap<Long, Unit>();

    private boolean mIsSingleItemMode = false;
    private NotificationsFragment.DisplayMode mDisplayMode = NotificationsFragment.DisplayMode.UNIT;
    private int mImageSize;
    private Context mContext;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    private int mPaddingSize;
    /**
     * May stay null, in which case clicks on unit names do nothing.
     */
    private SpannableClickListener mSpannableClickListener;

    public interface SpannableClickListener {
        public void onSpannedTextClick(final long unitId);
    }

    public ContentAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);

        // With a null context the formats, sizes and padding keep their default values.
        if (context != null) {
            mContext = context;
            // Icon size is 60 dp in pixels, e.g. 180 at density 3.0.
            mImageSize = (int) (context.getResources().getDisplayMetrics().density * 60);
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
            mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
            mPaddingSize = (int) context.getResources().getDimension(R.dimen.notification_padding);
        }
    }

    public void setSpannableClickListener(SpannableClickListener spannableClickListener) {
        mSpannableClickListener = spannableClickListener;
    }

    public void changeCursor(Cursor cursor, NotificationsFragment.DisplayMode displayMode, boolean isSingleItemMode) {
        // The modes are stored before super.changeCursor, so any row bound for the new cursor
        // already sees them.
        this.mDisplayMode = displayMode;
        this.mIsSingleItemMode = isSingleItemMode;

        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_notification,
                parent,
                false);

        ViewHolder holder = new ViewHolder();

        holder.text = (LinkifiedTextView) view.findViewById(R.id.text);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.time = (TextView) view.findViewById(R.id.time);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.container = (ViewGroup) view.findViewById(R.id.container);
        holder.infoContainer = (ViewGroup) view.findViewById(R.id.info_container);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        long time = cursor.getLong(cursor.getColumnIndex("time"));
        Date date = DateTime.userTime(time).getTime();

        float alpha;
        // 86400 is one day in seconds, so both values are treated as seconds: a row 90000 behind
        // server time is drawn at 0.3 alpha, while one 3600 behind stays fully opaque.
        if (Session.getInstance().getServerTime() - time < 86400) {
            alpha = 1f;
        } else {
            alpha = 0.3f;
        }
        holder.container.setAlpha(alpha);

        holder.time.setText(
                mDateFormat.format(date)
                        + " "
                        + mTimeFormat.format(date)
        );

        String notificationName = cursor.getString(cursor.getColumnIndex("notification_name"));
        String params = cursor.getString(cursor.getColumnIndex("params"));
        String text = cursor.getString(cursor.getColumnIndex("text"));

        // Without params, or without "unm" and "uid" keys, the unit name stays empty and unitId
        // stays null, which later disables the clickable span.
        String unitName = "";
        Long unitId = null;
        if (params != null) {
            JsonElement paramsElement = Session.getInstance().getJsonParser().parse(params);

            if (paramsElement != null && paramsElement.isJsonObject() ) {
                if (paramsElement.getAsJsonObject().has("unm")) {
                    unitName = paramsElement.getAsJsonObject().get("unm").getAsString();
                }
                if (paramsElement.getAsJsonObject().has("uid")) {
                    unitId = paramsElement.getAsJsonObject().get("uid").getAsLong();
                }
            }
        }

        // In single-item unit mode the unit name and icon are hidden and the info area gets
        // padding on all four sides instead of only the right.
        if (mIsSingleItemMode && mDisplayMode == NotificationsFragment.DisplayMode.UNIT) {
            holder.name.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);

            holder.infoContainer.setPadding(mPaddingSize, mPaddingSize, mPaddingSize, mPaddingSize);
        } else {
            holder.infoContainer.setPadding(0, 0, mPaddingSize, 0);

            holder.name.setText(unitName);

            // The icon is chosen by the unit_id column, while the clickable span later uses the
            // "uid" value from params.
            final Long id = cursor.getLong(cursor.getColumnIndex("unit_id"));
            Item item = Session.getInstance().getItem(id);
            // Clears any tag left on a recycled icon, so an earlier search callback cannot find
            // this view by its old id.
            holder.icon.setTag(null);

            if (item != null && item instanceof Unit) {
                Picasso.with(mContext)
                        .load(((Unit) item).getIconUrl(mImageSize))
                        .into(holder.icon);
            } else {
                Unit unit = mUnitsCache.get(id);

                if (unit != null) {
                    Picasso.with(mContext)
                            .load(unit.getIconUrl(mImageSize))
                            .into(holder.icon);
                } else {
                    // The id tag lets the search callback find this exact icon with
                    // findViewWithTag; if the row is rebound first, the tag changes and the late
                    // result is not drawn into it.
                    holder.icon.setTag(id);
                    // Removes the recycled row's previous image while the search runs.
                    holder.icon.setImageDrawable(null);
                    Session.getInstance().searchItem(
                            id, Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(),
                            new SearchResponseHandler() {
                                @Override
                                public void onSuccessSearch(final Item... items) {
                                    super.onSuccessSearch(items);

                                    if (null != items && items.length > 0) {
                                        if (items[0] instanceof Unit) {
                                            // The result is cached by id, so later binds of the
                                            // same unit load the icon directly without another
                                            // search.
                                            mUnitsCache.put(items[0].getId(), (Unit) items[0]);

                                            final View unitImage = view.findViewWithTag(id);
                                            if (unitImage != null && unitImage instanceof ImageView) {
                                                if (items[0].getId().equals(id)) {
                                                    // post runs the Picasso load on the view's UI
                                                    // thread, whatever thread the search response
                                                    // arrives on.
                                                    unitImage.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Picasso.with(mContext)
                                                                    .load(((Unit) items[0]).getIconUrl(mImageSize))
                                                                    .into(((ImageView) unitImage));
                                                        }
                                                    });
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                    );
                }
            }

            // Shown again because a recycled row may have been hidden by single-item unit mode.
            holder.name.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
        }

        // In single-item notification mode the notification name is left out of the text; a null
        // name is treated the same way.
        if ((mIsSingleItemMode && mDisplayMode == NotificationsFragment.DisplayMode.NOTIFICATION) || notificationName == null) {
            notificationName = "";
        }

        if (!notificationName.isEmpty()) {
            text = notificationName + " " + text;
        }

        SpannableString spannableText = new SpannableString(text);

        // The unit name is made clickable only when the unit is currently known to the session.
        if (unitId != null && Session.getInstance().getItem(unitId) != null) {
            final Long finalUnitId = unitId;

            ClickableSpan unitNameSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    if (mSpannableClickListener != null) {
                        // Checked again at click time because the unit may have left the session
                        // since the row was bound.
                        if (Session.getInstance().getItem(finalUnitId) != null) {
                            mSpannableClickListener.onSpannedTextClick(finalUnitId);
                        }
                    }
                }
            };

            // The colored span covers only the notification name prefix, e.g. "Speed Car1
            // exceeded" colors characters 0 to 5; without a prefix no color span is set.
            int boldTextStart = 0;
            if(notificationName.isEmpty()) {
                boldTextStart = -1;
            }

            int boldTextEnd = notificationName.length();

            if(boldTextStart != -1) {
                spannableText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_color)), boldTextStart, boldTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // indexOf finds the first occurrence of the unit name, which can lie inside the
            // notification name prefix.
            int unitNameStart = text.indexOf(unitName);
            int unitNameEnd = unitNameStart + unitName.length();

            if (unitNameStart != -1) {
                spannableText.setSpan(unitNameSpan, unitNameStart, unitNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.text.setText(spannableText);
            // A link-aware movement method is needed for the ClickableSpan to receive taps.
            holder.text.setMovementMethod(
                    DisableScrollingLinkMovementMethod.getInstance()
            );
        } else {
            holder.text.setText(text);
        }
    }

    /**
     * Empties the unit cache shared by all instances; any exception is printed rather than thrown.
     */
    public static void clear() {
        try {
            if (mUnitsCache != null) {
                mUnitsCache.clear();
            }
        } catch( Exception exception) {
            exception.printStackTrace();
        }
    }

    private final static class ViewHolder {
        ViewGroup container;
        LinkifiedTextView text;
        TextView time;
        TextView name;
        ImageView icon;
        ViewGroup infoContainer;
    }
}
