/*
 * Fails a null or empty value with a message that is trimmed once at construction; whitespace-only
 * input still passes because the value itself is not trimmed.
 */
package com.jalberix.wialon_client.ui.commands.validation;

import android.text.TextUtils;

public class RequiredValidator implements Validator {

    private final String errorMessage;

    public RequiredValidator(String errorMessage) {
        this.errorMessage = errorMessage.trim();
    }

    @Override
    public ValidationResult validate(String value) {
        if (TextUtils.isEmpty(value)) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        return ValidationResult.newSuccessfulResult();
    }
}
