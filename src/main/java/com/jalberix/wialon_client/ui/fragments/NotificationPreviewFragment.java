/*
 * Shows one stored notification, looked up by the id in its arguments: its time, the unit name,
 * the text prefixed with the notification name, and the unit icon. A JSON params string supplies
 * the unit name, the unit id and the coordinates. The coordinates are drawn on the map as an
 * event, and a click on the container centers the map on them. The unit name in the text becomes a
 * link to that unit. A layout listener sets the map's top padding from the header and card
 * heights, and onPause restores it.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.utils.DisableScrollingLinkMovementMethod;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Date;

/**
 * 1. Display notification text
 * 2. Display unit name in notification text, make it clickable
 */
public class NotificationPreviewFragment extends BaseHeaderFragment {

    private View mNotificationContainer;
    /**
     * Set only from the params "y" and "x". It stays null if either is missing or not numeric, and
     * then clicks on the container do nothing.
     */
    private LatLng mNotificationLatLng;

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE_MAP;
    }

    @Override
    protected View setContent(LayoutInflater inflater, final ViewGroup container) {
        setHeaderBackgroundColor(getResources().getColor(R.color.main_white));
        final View rootView = inflater.inflate(R.layout.fragment_notification_preview, container, false);
        mNotificationContainer = rootView.findViewById(R.id.container);
        mNotificationContainer.setBackgroundColor(getResources().getColor(R.color.main_white));
        // Each layout change of the card resizes the map padding; onPause removes this listener.
        mNotificationContainer.addOnLayoutChangeListener(mSizeListener);

        // A missing key reads as 0 from the Bundle. If no notification is found, only the back
        // button is wired.
        long id = getArguments().getLong("notification_id_key");

        NotificationsDbHelper.Notification notification = NotificationsDbHelper.getInstance(getActivity()).getNotification(id);
        if (notification != null) {
            Long unitId = null;
            String utInfo = notification.text;
            String notificationName = notification.notificationName;
            String unitName = "";

            ((TextView) rootView.findViewById(R.id.text)).setMaxLines(10);

            DateFormat formatterDate = android.text.format.DateFormat.getDateFormat(mActivity);
            DateFormat formatterTime = android.text.format.DateFormat.getTimeFormat(mActivity);
            // Both formatters use the DateTime simple time zone, so the shown date and time agree
            // with the converted notification time.
            formatterDate.setTimeZone(DateTime.getSimpleTimeZone());
            formatterTime.setTimeZone(DateTime.getSimpleTimeZone());
            Date date = DateTime.userTime(notification.time).getTime();
            ((TextView) rootView.findViewById(R.id.time)).setText(formatterDate.format(date) + " " + formatterTime.format(date));

            if (notification.params != null) {
                // params is JSON text. Anything other than an object skips the unit name, unit id,
                // coordinates and the container's click handler.
                JsonElement params = Session.getInstance().getJsonParser().parse(notification.params);

                if (params != null && params.isJsonObject()) {
                    // Without "unm" the name field is blanked and unitName stays "", which affects
                    // the link span below.
                    if (params.getAsJsonObject().has("unm")) {
                        unitName = params.getAsJsonObject().get("unm").getAsString();
                        ((TextView) rootView.findViewById(R.id.name)).setText(unitName);
                    } else {
                        ((TextView) rootView.findViewById(R.id.name)).setText("");
                    }

                    if (params.getAsJsonObject().has("uid")) {
                        unitId = params.getAsJsonObject().get("uid").getAsLong();
                    }

                    if(params.getAsJsonObject().has("y") && params.getAsJsonObject().has("x")) {
                        try {
                            // LatLng takes latitude first, so "y" is read as latitude and "x" as
                            // longitude. A non-numeric value is caught and leaves the field null.
                            mNotificationLatLng = new LatLng(params.getAsJsonObject().get("y").getAsDouble(), params.getAsJsonObject().get("x").getAsDouble());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }


                    if(params.getAsJsonObject().has("x") && params.getAsJsonObject().has("y")) {
                        // An event in notification state, starting at this point, is passed to
                        // MainActivity.drawEvent 100 ms later through a Handler on the current
                        // thread. The call is skipped if mActivity is null by then.
                        final Event event = new Event(Event.STATE_NOTIFICATION);
                        Event.Point point = new Event.Point();
                        point.x = params.getAsJsonObject().get("x").getAsDouble();
                        point.y = params.getAsJsonObject().get("y").getAsDouble();
                        event.setFrom(point);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null) {
                                    ((MainActivity) mActivity).drawEvent(event);
                                }
                            }
                        },100);
                    }

                    mNotificationContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mNotificationLatLng != null) {
                                ((MainActivity) getActivity()).centerMap(mNotificationLatLng);
                            }
                        }
                    });
                }

            }

            // For example, the name "Speeding" and the text "Unit A moved" give "Speeding Unit A
            // moved". An empty or null name leaves the text as it is.
            if(notificationName == null) {
                notificationName = "";
            }

            if(!notificationName.isEmpty()) {
                utInfo = notificationName + " " + utInfo;
            }

            SpannableString ss = new SpannableString(utInfo);

            // The link and the coloring are added only when params gave a unit id and the session
            // already holds that item; otherwise the plain text is shown.
            if(unitId != null && Session.getInstance().getItem(unitId) != null) {

                final Long finalUnitId = unitId;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        ((MainActivity) getActivity()).switchToUnitAtMap(finalUnitId);
                    }
                };

                // When the notification name is present it is colored from 0 to its length, for
                // example 0 to 8 for "Speeding".
                int nameStart = notificationName.isEmpty() ? -1 : 0;
                int nameEnd = notificationName.length();

                if (nameStart != -1) {
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Links the first occurrence of the unit name in the combined text. With unitName
                // "" this gives start 0 and end 0, an empty span.
                int start = utInfo.indexOf(unitName);
                int end = unitName.length() + start;

                // After the span is set, the text view gets a link movement method so the span
                // receives taps.
                if (start != -1) {
                    ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView) rootView.findViewById(R.id.text)).setText(ss);
                ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(DisableScrollingLinkMovementMethod.getInstance());

            } else {
                ((TextView) rootView.findViewById(R.id.text)).setText(utInfo);
            }

            // The icon uses notification.unitId, not the "uid" from params. A cached Unit loads
            // its icon at 60 dp in pixels, for example 120 px at density 2.0.
            Item item = Session.getInstance().getItem(notification.unitId);
            if (item != null && item instanceof Unit) {
                Picasso.with(mActivity).load(((Unit) item).getIconUrl((int) (getResources().getDisplayMetrics().density * 60))).into(((ImageView) rootView.findViewById(R.id.icon)));
            } else {
                // Otherwise the unit is searched with base and image data. The result is posted to
                // rootView so Picasso runs on the UI thread, and only while the fragment is still
                // added.
                Session.getInstance().searchItem(notification.unitId, Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(), new SearchResponseHandler() {
                    @Override
                    public void onSuccessSearch(final Item... items) {
                        super.onSuccessSearch(items);
                        if (items != null && items.length > 0 && items[0] instanceof Unit) {
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isAdded()) {
                                        Picasso.with(mActivity).load(((Unit) items[0]).getIconUrl((int) (getResources().getDisplayMetrics().density * 60))).into(((ImageView) rootView.findViewById(R.id.icon)));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Removes the layout listener so it no longer changes the padding. If the secondary menu
        // is visible, it recomputes the paddings itself; otherwise the top padding goes back to 0,
        // with -1 for the other sides as in mSizeListener.
        mNotificationContainer.removeOnLayoutChangeListener(mSizeListener);
        if (((MainActivity) mActivity).getSecondaryMenuFragment().isVisible()) {
            ((MainActivity) mActivity).getSecondaryMenuFragment().forceUpdateMapPaddings();
        } else {
            ((MainActivity) mActivity).setMapPadding(-1, 0, -1, -1, false);
        }
        super.onPause();
    }

    /**
     * The top padding is the header height plus the card's new height, for example 56 + 200 = 256.
     */
    private View.OnLayoutChangeListener mSizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ((MainActivity) mActivity).setMapPadding(-1, getHeaderContainerView().getHeight() + bottom - top, -1, -1, false);
        }
    };
}
