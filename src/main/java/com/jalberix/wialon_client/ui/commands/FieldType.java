package com.jalberix.wialon_client.ui.commands;

/**
 * The kinds of command template fields that FieldFactory can build a view for.
 */
public enum FieldType {
    TEXT, TEXTAREA, LIST, FILE, MULTILIST, CHECKBOX, RADIOS;

    /**
     * null, which StringToFieldTypeConverter returns for an unknown type string, is unsupported;
     * every listed type is supported.
     */
    public static boolean isSupported(FieldType type) {
        return type != null;
    }
}
