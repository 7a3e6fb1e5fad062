/*
 * Wraps one field view and applies optional settings through chained calls that each return the
 * same builder. Null or empty inputs are skipped, so the view keeps whatever it already had.
 */
package com.jalberix.wialon_client.ui.commands;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.commands.validation.Validator;
import com.jalberix.wialon_client.ui.commands.views.FieldView;

class FieldViewBuilder {

    private final FieldView fieldView;

    public FieldViewBuilder(FieldView fieldView) {
        this.fieldView = fieldView;
    }

    public FieldViewBuilder addValidator(Validator validator) {

        fieldView.addValidator(validator);

        return this;
    }

    public FieldViewBuilder addLabel(String label) {

        // Both null and "" leave the view's own label untouched.
        if (!TextUtils.isEmpty(label)) {
            fieldView.setLabel(label);
        }

        return this;
    }

    public FieldViewBuilder addValues(String values) {

        if (values != null) {
            // The raw values text goes to the view's own onSetValues. FormUtils supplies it as a
            // JSON array string.
            fieldView.onSetValues(values);
        }

        return this;
    }

    public FieldViewBuilder addSingleLine() {

        // EditText is a TextView, so edit views are made single-line here as well.
        View inputView = fieldView.getInputView();

        if (inputView != null && inputView instanceof TextView) {
            ((TextView) inputView).setSingleLine();
        }

        return this;
    }

    public FieldViewBuilder addInputType(int inputType) {

        View inputView = fieldView.getInputView();

        // Only EditText accepts an input type, so calls on list, checkbox or other views do
        // nothing.
        if (inputView != null && inputView instanceof EditText) {
            ((EditText) inputView).setInputType(inputType);
        }

        return this;
    }

    public FieldViewBuilder addDefault(String defaultValue) {

        if (defaultValue != null) {
            fieldView.setDefaultValue(defaultValue);
        }

        return this;
    }

    /**
     * Returns the wrapped instance, with all settings already applied to it.
     */
    public FieldView build() {
        return fieldView;
    }
}
