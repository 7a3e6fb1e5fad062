/*
 * Free-text form field backed by a themed EditText whose raw text is the value. A failed
 * validation shows the shared error text and swaps in an error background. The first edit after
 * that hides the error and restores the normal selector background.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.jalberix.wialon_client.R;

public class EditFieldView extends FieldView {

    private EditText editText;

    public EditFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.EditText_Default);
        editText = new EditText(contextWrapper, null, 0);
        editText.addTextChangedListener(new InputTextWatcher());
        // Index 0 places the editor above the error view that the parent added in its constructor.
        addView(editText, 0, createDefaultLParams());
    }

    @Override
    public String getValue() {
        return editText.getText().toString();
    }

    @Override
    public View getInputView() {
        return editText;
    }

    @Override
    public void setDefaultValue(String value) {
        // An empty or null default leaves any existing text as it is rather than clearing it.
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value);
        }
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

    @Override
    protected void onValidationError(String errorMessage) {
        showErrorTextView(true, errorMessage);
        editText.setBackgroundResource(R.drawable.bg_edit_text_error);
    }

    private void refresh() {
        editText.setBackgroundResource(R.drawable.edit_text_selector);
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Checking before each change clears the error on the first keystroke; hasError reads
            // the error view's visibility, so this reset runs once per shown error.
            if (hasError()) {
                hideErrorTextView();
                refresh();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
