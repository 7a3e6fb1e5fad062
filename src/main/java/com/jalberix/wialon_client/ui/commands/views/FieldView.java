/*
 * Base for one input row of a command form: a vertical layout holding an error text view, with the
 * subclass input inserted above it and an optional label at the top. validate runs the attached
 * validators in order against getValue and stops at the first failure, passing its message to
 * onValidationError. prepareValue hands over the final value through OnValuePreparedListener,
 * which lets a subclass finish asynchronous work, such as an upload, before answering.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.validation.ValidationResult;
import com.jalberix.wialon_client.ui.commands.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldView extends LinearLayout implements Lifecycle {

    private List<Validator> validators = new ArrayList<>();
    private TextView errorTextView;

    public FieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        //error textview is used by all subclasses
        errorTextView = createErrorTextView(context);
        addView(errorTextView);
        // Hiding sets INVISIBLE rather than GONE, so the error row keeps its space in the layout.
        hideErrorTextView();
    }

    private TextView createErrorTextView(Context context) {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.TextView_Error);
        TextView errorTextView = new TextView(contextWrapper, null, 0);
        errorTextView.setLayoutParams(createDefaultLParams());
        return errorTextView;
    }

    public void addValidator(Validator v) {
        validators.add(v);
    }

    public void setLabel(String label) {
        TextView labelTextView = new TextView(getContext());
        labelTextView.setText(label);
        labelTextView.setTextColor(getContext().getResources().getColor(R.color.gray_hint));
        // Inserting at index 0 puts the label above whatever input the subclass already added
        // there.
        addView(labelTextView, 0, createDefaultLParams());
    }

    protected LinearLayout.LayoutParams createDefaultLParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public abstract String getValue();

    public abstract void prepareValue(OnValuePreparedListener l);

    public View getInputView() {
        return null;
    }

    public void setDefaultValue(String value) {
    }

    public void onSetValues(String json) {
    }

    public boolean validate() {
        if (validators != null) {
            String inputValue;
            for (Validator validator : validators) {
                // A null value ends validation with success, so a field whose getValue returns
                // null, such as the radio field, skips every validator.
                inputValue = getValue();
                if (inputValue == null) {
                    return true;
                }
                ValidationResult result = validator.validate(inputValue);
                if (!result.isSuccessful()) {
                    onValidationError(result.getErrorMessage());
                    return false;
                }
            }
        }
        return true;
    }

    protected void onValidationError(String errorMessage) {
    }

    protected void hideErrorTextView() {
        showErrorTextView(false, "");
    }

    protected boolean hasError() {
        return errorTextView.getVisibility() == VISIBLE;
    }

    /**
     * The text is replaced even when hiding, so hideErrorTextView leaves the error view empty.
     */
    protected void showErrorTextView(boolean show, String errorMessage) {
        errorTextView.setVisibility(show ? VISIBLE : INVISIBLE);
        errorTextView.setText(errorMessage);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Success carries the prepared value and failure an error text; both pass the field view, so
     * one listener can serve many fields.
     */
    public interface OnValuePreparedListener {

        void onValuePrepared(String preparedValue, View view);

        void onFailure(String error, View view);
    }
}
