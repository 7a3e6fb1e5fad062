/*
 * Single-choice form field shown as a spinner with a thin underline beneath it. onSetValues turns
 * the JSON option list into Value items whose displayed text appears in the spinner and whose
 * param becomes the field's value. prepareValue delivers that value at once.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.FormUtils;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.List;

public class ListFieldView extends FieldView {

    private Spinner spinner;

    public ListFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        // The RelativeLayout lets the underline be placed relative to the spinner by id.
        RelativeLayout layout = new RelativeLayout(context);
        layout.setPadding(0, (int) UIUtils.dpToPx(8), 0, 0);
        // Wrap-content width keeps the row only as wide as the spinner and underline, not the full
        // parent.
        addView(layout, 0, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        spinner = createSpinner(context);
        layout.addView(spinner);

        layout.addView(createUnderline(context));
    }

    private Spinner createSpinner(Context context) {
        Spinner spinner = new Spinner(context);
        // The underline's layout rules find the spinner by this id.
        spinner.setId(R.id.form_spinner);

        //todo hardcoded 2.5
        int fullScreenWidth = UIUtils.getScreenWidth();
        // Keeps the spinner at least 40% of the screen wide: on a 1080 px screen the minimum is
        // 432 px.
        spinner.setMinimumWidth((int) (fullScreenWidth / 2.5));

        spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    private View createUnderline(Context context) {
        View underlineView = new View(context);
        underlineView.setBackgroundResource(R.drawable.divider);
        // One dp high; ALIGN_PARENT_LEFT together with ALIGN_RIGHT to the spinner stretches it
        // across exactly the spinner's width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) UIUtils.dpToPx(1));
        lp.addRule(RelativeLayout.BELOW, R.id.form_spinner);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.form_spinner);
        underlineView.setLayoutParams(lp);
        return underlineView;
    }

    @Override
    public String getValue() {
        // Needs onSetValues to have supplied options; the selected item's param, not its displayed
        // text, is returned.
        return ((Value) spinner.getSelectedItem()).param;
    }

    @Override
    public void onSetValues(String json) {

        List<Value> values = FormUtils.getValuesFromJson(json);
        spinner.setAdapter(new ValueAdapter(getContext(), values));
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

    private class ValueAdapter extends ArrayAdapter<Value> {

        public ValueAdapter(Context context, List<Value> objects) {
            // Resource id 0 is passed because createView inflates its own layouts instead of using
            // the adapter's.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, R.layout.item_spinner_drop_down);
        }

        private View createView(int position, View convertView, ViewGroup parent, int resId) {
            // The collapsed spinner uses the platform simple item layout and the open list a
            // custom drop-down row; both must have a TextView as root for this cast.
            final TextView textView = (TextView) UIUtils.inflateUsingConvertView(parent.getContext(), convertView, resId);
            Value value = getItem(position);
            textView.setText(value.displayed);

            return textView;
        }
    }
}
