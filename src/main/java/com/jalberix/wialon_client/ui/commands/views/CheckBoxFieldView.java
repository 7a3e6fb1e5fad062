/*
 * Boolean form field shown as one checkbox whose value is "1" when checked and "0" otherwise.
 * Setting a default also moves the parent's label text onto the checkbox and hides the label.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

public class CheckBoxFieldView extends FieldView {

    private static final String LOG_TAG = CheckBoxFieldView.class.getName() + "Form_Tag";

    private CheckBox checkBox;

    public CheckBoxFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        checkBox = new CheckBox(context);
        addView(checkBox, 0, createDefaultLParams());
    }

    @Override
    public void setDefaultValue(String value) {
        int val;
        // Any nonzero integer checks the box; text that is not an integer is logged and treated as
        // 0, so "abc" leaves it unchecked.
        try {
            val = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, String.format("Value must be integer. [value = %s]", value));
            val = 0;
        }
        checkBox.setChecked(val != 0);

        //To show only checkbox hide the label which the parent class created
        TextView labelView = (TextView) getChildAt(0);
        // Relies on setLabel having run first, since it inserts the label at index 0, ahead of the
        // checkbox.
        labelView.setVisibility(GONE);
        //and show its text on the checkbox instead
        String label = labelView.getText().toString();
        // A trailing colon is dropped, so "Enabled:" becomes "Enabled".
        final int index = label.length() - 1;
        if (label.charAt(index) == ':') {
            label = label.substring(0, index);
        }
        checkBox.setText(label);
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

    @Override
    public String getValue() {
        return checkBox.isChecked() ? "1" : "0";
    }

}
