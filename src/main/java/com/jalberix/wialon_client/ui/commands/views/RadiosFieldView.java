/*
 * Single-choice form field built as a radio group whose buttons carry each option's param in their
 * tag. setDefaultValue only stores the default, and the first onStart applies it once options
 * exist. prepareValue reports the checked button's param, or fails when none is checked.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalberix.wialon_client.ui.commands.FormUtils;

import java.util.List;

public class RadiosFieldView extends FieldView {

    /**
     * Guards onStart so the default is applied once and later starts keep the user's choice.
     */
    private boolean isInitialized = false;
    private String defaultValue;
    private RadioGroup radioGroup;

    public RadiosFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        radioGroup = new RadioGroup(context);
        addView(radioGroup, 0, createDefaultLParams());
    }

    @Override
    public void onSetValues(String json) {
        List<Value> values = FormUtils.getValuesFromJson(json);
        for (Value v : values) {
            radioGroup.addView(createRadioButton(v), createDefaultLParams());
        }
        //default choice is the first item
        if (radioGroup.getChildCount() > 0) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }
    }

    private RadioButton createRadioButton(Value value) {
        RadioButton radioButton = new RadioButton(getContext());
        radioButton.setText(value.displayed);
        radioButton.setTag(value.param);

        return radioButton;
    }

    @Override
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Returning null makes FieldView.validate pass without running any validator; the value is
     * produced in prepareValue instead.
     */
    @Override
    public String getValue() {
        //not used for radio button
        return null;
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        RadioButton radioButton;
        int childCount = radioGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {
                valuePreparedListener.onValuePrepared((String) radioButton.getTag(), this);
                return;
            }
        }
        // Fails with a fixed message when no button is checked, such as when onSetValues supplied
        // no options.
        valuePreparedListener.onFailure("has no result", this);
    }

    @Override
    public void onStart() {
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        int childCount = radioGroup.getChildCount();
        // With no stored default the first button is checked, as onSetValues already does.
        if (defaultValue == null) {
            //default choice is the first item
            RadioButton radioButton;
            if (childCount > 0) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            }
            return;
        }

        RadioButton radioButton;
        // Matching is by param, not displayed text; when no tag equals the default, the first
        // button checked in onSetValues stays selected.
        for (int i = 0; i < childCount; i++) {
            radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (((String) radioButton.getTag()).equals(defaultValue)) {
                radioButton.setChecked(true);
                return;
            }
        }
    }

}
