/*
 * Multiple-choice form field listing each option as a checkbox in a vertical list with dividers
 * between rows. onSetValues rebuilds the checkboxes from JSON and narrows the list when every
 * label is short. getValue joins the params of the checked boxes, kept in each checkbox tag, with
 * commas, and prepareValue hands that string straight to the listener.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.FormUtils;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.List;

public class MultilistFieldView extends FieldView {

    /**
     * Row height in dp, converted to pixels for each checkbox.
     */
    private static final int ITEM_HEIGHT = 48;
    /**
     * A label longer than this many characters keeps the list at full width.
     */
    private static final int SHORT_MODE_COUNT = 7;
    //todo hardcoded 2.5
    private static final float SCREEN_WIDTH_FACTOR = (float) 2.5;
    private LinearLayout multilist;

    public MultilistFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        multilist = new LinearLayout(context);
        multilist.setOrientation(VERTICAL);
        multilist.setDividerDrawable(getResources().getDrawable(R.drawable.ic_divider));
        multilist.setShowDividers(SHOW_DIVIDER_MIDDLE);
        addView(multilist, 0, createDefaultLParams());
    }

    @Override
    public void onSetValues(String json) {
        List<Value> values = FormUtils.getValuesFromJson(json);

        multilist.removeAllViews();
        //short labels only: narrow the list to a part of the screen width

        if (!isMatchParentMode(values)) {
            int fullScreenWidth = UIUtils.getScreenWidth();
            // With a 1080 px screen and every label at most 7 characters long, the list becomes
            // 432 px wide.
            multilist.getLayoutParams().width = (int) ((fullScreenWidth / SCREEN_WIDTH_FACTOR));
        }

        for (Value value : values) {
            multilist.addView(createCheckBox(value));
        }
    }

    private boolean isMatchParentMode(List<Value> values) {
        for (Value value : values) {
            // One long label is enough, e.g. "Ignition" with 8 characters.
            if (value.displayed.length() > SHORT_MODE_COUNT) {
                return true;
            }
        }
        return false;
    }

    private CheckBox createCheckBox(Value value) {
        int itemHeight = (int) UIUtils.dpToPx(ITEM_HEIGHT);
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getContext(), R.style.CheckBox_MultilistItem);
        CheckBox checkBox = new CheckBox(contextWrapper, null, 0);
        checkBox.setText(value.displayed);
        // The tag carries the param that getValue joins; the checkbox shows only the displayed
        // text.
        checkBox.setTag(value.param);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        return checkBox;
    }

    @Override
    public String getValue() {
        StringBuilder builder = new StringBuilder();
        CheckBox checkBox;
        int childCount = multilist.getChildCount();

        for (int i = 0; i < childCount; i++) {
            checkBox = (CheckBox) multilist.getChildAt(i);
            if (checkBox.isChecked()) {
                builder.append((String) checkBox.getTag());
                // A comma follows each checked row except the last row, so an unchecked last row
                // leaves a trailing comma that is stripped below: rows 0 and 1 of 3 checked give
                // "a,b," and then "a,b".
                if (i != childCount - 1) {
                    builder.append(",");
                }
            }
        }

        String value = builder.toString();
        if (!TextUtils.isEmpty(value)) {
            if (value.charAt(value.length() - 1) == ',') {
                value = value.substring(0, value.length() - 1);
            }
        }
        // No checked boxes give an empty string.
        return value;
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

}
