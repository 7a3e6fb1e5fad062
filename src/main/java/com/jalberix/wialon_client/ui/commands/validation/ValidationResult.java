package com.jalberix.wialon_client.ui.commands.validation;

/**
 * Outcome of a Validator: success, or failure with the message to show under the field.
 */
public class ValidationResult {

    private final boolean successful;
    private final String errorMessage;

    private ValidationResult(boolean successful, String errorMessage) {
        this.successful = successful;
        this.errorMessage = errorMessage;
    }

    public static ValidationResult newErrorResult(String errorMessage) {
        return new ValidationResult(false, errorMessage);
    }

    public static ValidationResult newSuccessfulResult() {
        return new ValidationResult(true, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
