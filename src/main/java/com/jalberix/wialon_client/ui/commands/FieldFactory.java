/*
 * Maps a field type to a new, unconfigured input view for a command form. Only the file view
 * receives the unit. TEXT and TEXTAREA both get an edit view, and FormFragment later makes only
 * TEXT single-line.
 */
package com.jalberix.wialon_client.ui.commands;

import android.content.Context;

import com.jalberix.wialon_client.ui.commands.views.CheckBoxFieldView;
import com.jalberix.wialon_client.ui.commands.views.EditFieldView;
import com.jalberix.wialon_client.ui.commands.views.FieldView;
import com.jalberix.wialon_client.ui.commands.views.FileFieldView;
import com.jalberix.wialon_client.ui.commands.views.ListFieldView;
import com.jalberix.wialon_client.ui.commands.views.MultilistFieldView;
import com.jalberix.wialon_client.ui.commands.views.RadiosFieldView;
import com.wialon.item.Unit;

public class FieldFactory {

    /**
     * A null type fails at the switch with a NullPointerException before default is reached. The
     * converter returns null for any unmapped type string.
     */
    public static FieldView create(Context context, Unit unit, FieldType type) {

        switch (type) {
            case TEXT:
                return new EditFieldView(context);
            case LIST:
                return new ListFieldView(context);
            case TEXTAREA:
                return new EditFieldView(context);
            case CHECKBOX:
                return new CheckBoxFieldView(context);
            case FILE:
                return new FileFieldView(context, unit);
            case RADIOS:
                return new RadiosFieldView(context);
            case MULTILIST:
                return new MultilistFieldView(context);
            default:
                // This is reached only by enum constants that have no case above.
                throw new IllegalArgumentException(String.format("No such field type. [type=%s]", type.name()));
        }
    }

    private FieldFactory() {
    }
}
