/*
 * Accepts a form value only when, after trimming, it is a plain unsigned decimal number inside the
 * inclusive range given at construction. Empty, malformed and out-of-range input all fail with the
 * same error message.
 */
package com.jalberix.wialon_client.ui.commands.validation;

import android.text.TextUtils;

public class MinMaxNumberValidator implements Validator {

    private final double minValue, maxValue;
    private final String errorMessage;

    public MinMaxNumberValidator(double minValue, double maxValue, String errorMessage) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorMessage = errorMessage;
    }

    @Override
    public ValidationResult validate(String value) {
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        // Only digits with an optional decimal part get through ("2.5"), so a sign fails before
        // parsing, even when in range ("-1").
        if (!value.matches("\\d+(\\.\\d+)?")) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        final double parseDouble = Double.parseDouble(value);
        // Both bounds are inclusive: with min 1 and max 10, "10" passes and "10.5" fails.
        if (!isValueInRange(parseDouble, minValue, maxValue)) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        return ValidationResult.newSuccessfulResult();
    }

    private boolean isValueInRange(double v, double min, double max) {
        return min <= v && v <= max;
    }

}
