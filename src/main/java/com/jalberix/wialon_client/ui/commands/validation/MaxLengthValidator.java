/*
 * Rejects a value longer than maxLength with the stored message; a value exactly at the limit
 * passes, e.g. with limit 3 "abc" passes and "abcd" fails.
 */
package com.jalberix.wialon_client.ui.commands.validation;

public class MaxLengthValidator implements Validator {

    private final int maxLength;
    private final String errorMessage;

    public MaxLengthValidator(int maxLength, String errorMessage) {
        this.maxLength = maxLength;
        this.errorMessage = errorMessage;
    }

    @Override
    public ValidationResult validate(String value) {
        // Counts every character, spaces included. The value must not be null.
        if (value.length() > maxLength) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        return ValidationResult.newSuccessfulResult();
    }
}
