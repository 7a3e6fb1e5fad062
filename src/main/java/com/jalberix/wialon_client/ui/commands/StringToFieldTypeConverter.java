/*
 * Maps the template's type strings to FieldType values through a static table filled once at class
 * load. Lookups are case-sensitive, and any unmapped string or null yields null.
 */
package com.jalberix.wialon_client.ui.commands;

import java.util.HashMap;
import java.util.Map;

public class StringToFieldTypeConverter {

    private static final Map<String, FieldType> TYPES;

    static {
        TYPES = new HashMap<String, FieldType>() {{
            put("text", FieldType.TEXT);
            put("textarea", FieldType.TEXTAREA);
            put("list", FieldType.LIST);
            put("file", FieldType.FILE);
            put("multilist", FieldType.MULTILIST);
            put("checkbox", FieldType.CHECKBOX);
            put("radios", FieldType.RADIOS);
        }};
    }

    public FieldType convert(String origin) {

        return TYPES.get(origin);
    }
}
