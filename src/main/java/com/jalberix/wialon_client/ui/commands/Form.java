/*
 * Holds the parsed fields and drives them as one form. It validates each field's view, then asks
 * every view to prepare its value, possibly later through a callback. Results are gathered by the
 * hash code of the reporting view and joined in field order with "|" once all have arrived, or the
 * first failure is reported. Callers validate before prepareValues. onStart forwards the lifecycle
 * call to every view.
 */
package com.jalberix.wialon_client.ui.commands;

import android.view.View;

import com.jalberix.wialon_client.ui.commands.views.FieldView;

import java.util.HashMap;
import java.util.Map;

class Form {

    private final Field[] fields;

    /**
     * Keyed by the reporting view's hashCode. mergeResults looks up each field view's hashCode, so
     * the sender passed back must be that field view.
     */
    private final Map<Integer, String> results;

    /**
     * Counts values reported in the current preparation round. It is reset to 0 when all have
     * arrived or when one fails.
     */
    private int preparedValueCounter;

    private OnResultListener resultListener;

    public Form(Field[] fields) {

        this.fields = fields;
        results = new HashMap<>();
    }

    public Field[] getFields() {
        return fields;
    }

    public boolean validate() {

        // Stops at the first invalid field, so later fields are not validated in this call.
        for (Field field : fields) {
            if (!field.getFieldView().validate()) {
                return false;
            }
        }
        return true;
    }

    public void prepareValues(OnResultListener resultListener) {

        this.resultListener = resultListener;

        // A fresh listener per call resets the failed flag for each submission, while the counter
        // and results map live on the Form.
        PreparedValuesListener listener = new PreparedValuesListener();

        // With an empty field array no view is asked, so neither callback fires.
        for (Field field : fields) {
            field.getFieldView().prepareValue(listener);
        }
    }

    public void onStart() {

        for (Field field : fields) {
            field.getFieldView().onStart();
        }
    }

    private String mergeResults() {

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < fields.length; i++) {
            // A missing entry is appended as the text "null". For example, values "a", "" and "b"
            // merge to "a||b".
            builder.append(results.get(fields[i].getFieldView().hashCode()));
            if (i < fields.length - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    interface OnResultListener {

        void onError(String error, View sender);

        void onResult(String result);
    }

    private class PreparedValuesListener implements FieldView.OnValuePreparedListener {

        /**
         * Once set, every later value from this round is ignored, so onResult cannot follow
         * onError.
         */
        private boolean failed;

        @Override
        public void onValuePrepared(String value, View sender) {
            if (failed) {
                return;
            }
            // текущий элемент добавляем в набор подготовленных элементов формы
            results.put(sender.hashCode(), value);

            // проверям - все ли элементы формы подготовлены
            preparedValueCounter++;
            if (preparedValueCounter == fields.length) {
                // если все подготовлены, объединяем результаты подготовки всех элементов
                String mergedResults = mergeResults();
                // сбрасываем счетчик
                preparedValueCounter = 0;
                // возвращаем результат
                resultListener.onResult(mergedResults);
            }
        }

        @Override
        public void onFailure(String error, View sender) {
            // если подготовка элемента вернулась c ошибкой, обнуляем счетчик и возвращаем ошибку
            failed = true;
            preparedValueCounter = 0;
            resultListener.onError(error, sender);
        }
    }
}
