/*
 * Turns the unit's custom fields and admin fields, each stored as a JSON string, into rows. These
 * rows are merged into a group without a header line, matched by id. Existing rows get both title
 * and summary refreshed; new ones are appended. Admin field ids are shifted by Integer.MAX_VALUE
 * so they sit apart from custom field ids.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CustomFieldsInfoSection extends InfoSection {

    protected CustomFieldsInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        List<UnitInfoAdapter.Child> allFields = new LinkedList<>();

        addFields(unit.getCustomFieldsPlugin().getProperties(), allFields, 0);
        // The addition is done in long, so it does not overflow. For example, admin id 3 becomes
        // 2147483650, while custom id 3 stays 3.
        addFields(unit.getAdminFieldsPlugin().getProperties(), allFields, Integer.MAX_VALUE);

        // No group is created when neither plugin yields a usable field.
        if (allFields.size() > 0) {
            UnitInfoAdapter.Group group = getGroupById(sections, false);
            for (UnitInfoAdapter.Child field : allFields) {
                UnitInfoAdapter.Child oldField;
                if ((oldField = group.getChildById(field.getId())) != null) {
                    oldField.setTitle(field.getTitle());
                    oldField.setSummary(field.getSummary());
                } else group.addChild(field);
            }
        }
    }

    /**
     * Appends a row for each entry that parses to a JSON object having "n", "v" and "id". The
     * title comes from "n", the summary from "v", and the id is "id" plus idOffset. Entries
     * missing any of these keys are skipped.
     */
    private static void addFields(Collection<String> fieldCollection, List<UnitInfoAdapter.Child> allFields, long idOffset) {
        if (fieldCollection != null && fieldCollection.size() > 0) {
            JsonParser jsonParser = Session.getInstance().getJsonParser();
            for (String json : fieldCollection) {
                JsonElement jsonElement;
                try {
                    jsonElement = jsonParser.parse(json);
                    if (jsonElement != null && jsonElement.isJsonObject() &&
                            jsonElement.getAsJsonObject().has("n") &&
                            jsonElement.getAsJsonObject().has("v") &&
                            jsonElement.getAsJsonObject().has("id"))
                        allFields.add(new UnitInfoAdapter.Child(idOffset + jsonElement.getAsJsonObject().get("id").getAsLong(),
                                jsonElement.getAsJsonObject().get("n").getAsString(),
                                jsonElement.getAsJsonObject().get("v").getAsString(), true));
                } catch (Exception e) {
                    // Errors are caught per entry, so one malformed string does not stop the
                    // remaining fields from being added.
                    e.printStackTrace();
                }
            }
        }
    }
}
