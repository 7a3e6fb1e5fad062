/*
 * Mutable holder for one command template field, filled one property at a time through setters. It
 * carries the field's label, type, title, default value, validation settings and raw choice list,
 * then the FieldView made for it, so the form can later reach a field's rules and its view through
 * the same object. Every reference field is null until its setter runs.
 */
package com.jalberix.wialon_client.ui.commands;

import com.jalberix.wialon_client.ui.commands.views.FieldView;

/**
 * One field ("props" entry) of a command template, and the view built for it. Unset numbers stay
 * null. value holds the raw JSON array of choices, e.g. [{"n":"A","v":"1"}].
 */
class Field {

    private String label;
    private String type;
    private String title;
    private String defaultValue;
    private String validate;
    private Double min;
    private Double max;
    private Integer maxLength;
    /**
     * A primitive, so a field counts as optional until setRequired(true) is called.
     */
    private boolean required;
    private String value;
    /**
     * The view made for this field; null until setFieldView is called.
     */
    private FieldView fieldView;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldView getFieldView() {
        return fieldView;
    }

    public void setFieldView(FieldView fieldView) {
        this.fieldView = fieldView;
    }
}
