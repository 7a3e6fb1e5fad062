/*
 * Screen that builds an input form for one remote command on one unit from a JSON template in its
 * arguments. setContent reads the arguments, resolves the unit from the session, parses the
 * template into a Form and adds one configured view per field. A submit click checks the network,
 * validates, shows progress and prepares the values. FieldResultListener sends the "|"-joined
 * result, and SendCommandResponseHandler hides progress and either closes the screen or shows an
 * error. Activity results are forwarded to field views that listen for them.
 */
package com.jalberix.wialon_client.ui.commands;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.commands.validation.MaxLengthValidator;
import com.jalberix.wialon_client.ui.commands.validation.MinMaxNumberValidator;
import com.jalberix.wialon_client.ui.commands.validation.RequiredValidator;
import com.jalberix.wialon_client.ui.commands.views.FieldView;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.utils.OnActivityResultListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

public class FormFragment extends BaseHeaderFragment {

    private static final String LOG_TAG = "Form_Tag";

    /**
     * Compared with the failure code in the response handler. On a match the screen closes without
     * showing an error.
     */
    private static final int ERROR_ACCESS_DENIED = 7;

    /**
     * Keys are prefixed with the class's string form so they stay distinct from other argument
     * keys.
     */
    private static final String ARG_COMMAND_NAME = String.valueOf(FormFragment.class) + ".arg_command_name";

    private static final String ARG_UNIT_ID = String.valueOf(FormFragment.class) + ".arg_unit_id";

    private static final String ARG_TEMPLATE = String.valueOf(FormFragment.class) + ".arg_template";

    private String commandName;

    private Unit unit;

    private Form form;

    private LinearLayout container;

    private View submitButton;

    private View buttonProgress;

    private View splashView;

    /**
     * Only the unit id is stored in the bundle, and the unit is looked up again in setContent. The
     * unit must be non-null here.
     */
    public static Fragment create(String commandName, Unit unit, String template) {

        Bundle bundle = new Bundle();
        bundle.putString(ARG_COMMAND_NAME, commandName);
        bundle.putString(ARG_TEMPLATE, template);
        bundle.putLong(ARG_UNIT_ID, unit.getId());

        Fragment reg = new FormFragment();
        reg.setArguments(bundle);
        return reg;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {

        View content = inflater.inflate(R.layout.fragment_form, container, false);

        commandName = getArguments().getString(ARG_COMMAND_NAME);
        // Null when the session has no item with that id or the item is not a Unit. A submit then
        // just leaves the screen.
        unit = getUnit();

        setTitle(commandName);

        this.container = (LinearLayout) content.findViewById(R.id.container);
        buttonProgress = content.findViewById(R.id.buttonProgress);
        splashView = content.findViewById(R.id.splashView);

        submitButton = content.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new SubmitButtonClickListener());

        // createForm throws IllegalArgumentException when the template is not a JSON object. It is
        // not caught here.
        form = FormUtils.createForm(getArguments().getString(ARG_TEMPLATE));

        buildUi(content);

        return content;
    }

    private Unit getUnit() {

        long unitId = getArguments().getLong(ARG_UNIT_ID);

        Item item = Session.getInstance().getItem(unitId);
        if (item != null && item instanceof Unit) {
            return (Unit) item;
        }

        return null;
    }

    private void buildUi(View content) {

        // A template without props yields no fields, so only the no-params view is shown.
        if (form.getFields().length == 0) {
            showNoParamsView(content);
            return;
        }

        // Any exception while creating a field, such as an unmapped type reaching the factory,
        // shows a generic error and leaves the screen. Views added before the failure stay in the
        // container.
        try {

            for (Field field : form.getFields()) {
                container.addView(createViewField(field));
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot build ui fields", e);
            UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
            getActivity().onBackPressed();
        }
    }

    private void showNoParamsView(View content) {

        View noParamsView = content.findViewById(R.id.noParams);
        noParamsView.setVisibility(View.VISIBLE);
    }

    private View createViewField(Field field) {

        // Unknown type strings convert to null, and FieldFactory then throws, which buildUi
        // catches.
        FieldType fieldType = new StringToFieldTypeConverter().convert(field.getType());

        FieldViewBuilder builder = new FieldViewBuilder(FieldFactory.create(getActivity(), unit, fieldType))
                .addLabel(field.getLabel()).addDefault(field.getDefaultValue()).addValues(field.getValue());

        // TEXTAREA uses the same edit view but stays multi-line because it is left out here.
        if (fieldType == FieldType.TEXT || fieldType == FieldType.FILE) {
            builder.addSingleLine();
        }

        // When validate is set, setValidator decides everything. Otherwise only the max length and
        // required rules apply.
        if (!TextUtils.isEmpty(field.getValidate())) {
            setValidator(builder, field);
        } else {
            if (field.getMaxLength() != null && field.getMaxLength() > 0) {
                builder.addValidator(new MaxLengthValidator(field.getMaxLength(), getString(R.string.commands_error_max_length, String.valueOf(field.getMaxLength()))));
            }
            if (field.isRequired()) {
                builder.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            }
        }

        FieldView fieldView = builder.build();

        // Attaching the view lets Form validate and prepare it and lets onActivityResult reach it.
        field.setFieldView(fieldView);

        return fieldView;
    }

    private void setValidator(FieldViewBuilder builder, Field field) {

        Double min = field.getMin();
        Double max = field.getMax();
        Integer maxLength = field.getMaxLength();

        // Numeric fields always get a required check and an optional range check. Their maxlength
        // and require settings are not used.
        if (field.getValidate().equals("float")) {

            builder.addInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            builder.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));

            addMinMaxValidator(builder, min, max);

        } else if (field.getValidate().equals("integer")) {

            builder.addInputType(InputType.TYPE_CLASS_NUMBER);
            builder.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));

            addMinMaxValidator(builder, min, max);

        } else {

            // Any other validate value, including an unknown one, falls back to the length and
            // required checks.
            if (maxLength != null && maxLength > 0) {
                builder.addValidator(new MaxLengthValidator(maxLength, getString(R.string.commands_error_max_length, String.valueOf(maxLength))));
            }

            if (field.isRequired()) {
                builder.addValidator(new RequiredValidator(getString(R.string.commands_error_empty_field)));
            }
        }
    }

    private void addMinMaxValidator(FieldViewBuilder builder, Double min, Double max) {

        if (min != null && max != null) {
            // Both bounds at 0 mean no range. For example, min 0 and max 0 add no validator, min 0
            // and max 10 add one, and only one bound set adds none.
            if (min == 0.0 && max == 0.0) {
                return;
            }
            builder.addValidator(new MinMaxNumberValidator(min, max, getString(R.string.commands_error_out_of_bounds, String.valueOf(min), String.valueOf(max))));
        }
    }

    /**
     * A single flag swaps the submit button for the progress view. The splash view is shown,
     * focusable and clickable only while progress is shown.
     */
    private void showButtonProgress(boolean show) {

        submitButton.setVisibility(show ? View.GONE : View.VISIBLE);
        buttonProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        splashView.setVisibility(!show ? View.GONE : View.VISIBLE);
        splashView.setFocusable(show);
        splashView.setClickable(show);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to every listening field view, so each view must check requestCode
        // itself.
        for (Field field : form.getFields()) {

            if (field.getFieldView() instanceof OnActivityResultListener) {
                ((OnActivityResultListener) field.getFieldView()).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        form.onStart();
    }

    private class SendCommandResponseHandler extends ResponseHandler {

        @Override
        public void onSuccess(final String responseBody) {
            super.onSuccess(responseBody);

            // The UI changes are posted through runOnUiThread rather than done directly in the
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showButtonProgress(false);

                    UIUtils.showToast(getActivity(), getString(R.string.commands_sent_success));
                    getActivity().onBackPressed();
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, final Throwable error) {
            super.onFailure(errorCode, error);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showButtonProgress(false);

                    // Access denied closes the screen silently. Other failures keep the form open
                    // with a generic error, so the user can submit again.
                    if (errorCode == ERROR_ACCESS_DENIED) {
                        getActivity().onBackPressed();
                    } else {
                        UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
                    }
                }
            });
        }
    }

    private class SubmitButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Offline submits stop before validation, and no progress is shown.
            if (!LoginActivity.isNetworkAvailable(getActivity())) {
                UIUtils.showError(getActivity(), getString(R.string.no_connection));
                return;
            }

            if (!form.validate()) {
                return;
            }

            // Progress appears before preparing because values may arrive later through
            // FieldResultListener.
            showButtonProgress(true);

            form.prepareValues(new FieldResultListener());
        }
    }

    /**
     * Этот класс выполяет ответственность за слушание результата подготовки формы.
     */
    private class FieldResultListener implements Form.OnResultListener {

        @Override
        public void onResult(String result) {
            // Without a resolved unit the command cannot be sent, so the screen closes.
            if (unit == null) {
                getActivity().onBackPressed();
                return;
            }

            // result is the "|"-joined field values in template order.
            unit.remoteCommand(commandName, "", result, 60, 0L, new SendCommandResponseHandler());

            // Progress stays visible until SendCommandResponseHandler hides it.
            showButtonProgress(true);
        }

        @Override
        public void onError(String error, View sender) {
            // The specific error and sender from the field are not shown, only the generic
            // message.
            showButtonProgress(false);

            UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
        }
    }
}
