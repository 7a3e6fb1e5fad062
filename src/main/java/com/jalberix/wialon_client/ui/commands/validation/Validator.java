package com.jalberix.wialon_client.ui.commands.validation;

/**
 * Checks the text of a field. FieldView never passes null.
 */
public interface Validator {
    ValidationResult validate(String value);
}
