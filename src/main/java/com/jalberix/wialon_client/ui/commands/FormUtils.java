/*
 * Reads the command template JSON, an object keyed by command type. Each entry may hold a "props"
 * array of field objects and an "icon" string. Its helpers filter commands by field support or by
 * the presence of props, attach icons, extract one command's entry, parse list values, and build a
 * Form of Field objects. Every parse uses the session's shared JsonParser.
 */
package com.jalberix.wialon_client.ui.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.commands.views.Value;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormUtils {

    /**
     * Commands of these types are always excluded from the supported set, whatever their fields
     * are.
     */
    private static final Set<String> UNSUPPORTED_COMMANDS = new HashSet<String>() {{
        add("send_position");
        add("download_msgs");
    }};

    private FormUtils() {
    }

    public static boolean isIgnoredCommand(String commandType) {
        return UNSUPPORTED_COMMANDS.contains(commandType);
    }

    /**
     * A command counts as supported when every field type converts to a supported FieldType and
     * its type is not ignored. A command without props has no fields and passes. A command type
     * missing from the template makes findTemplate throw, which aborts the whole call.
     */
    public static Set<String> getSupportedCommandTypes(List<Command> commands, String template) {

        Set<String> supportedCommandTypes = new HashSet<>();

        for (Command command : commands) {

            String commandType = command.getCommandType();

            JsonParser parser = Session.getInstance().getJsonParser();
            JsonElement rootElement = parser.parse(findTemplate(commandType, template));

            if (rootElement.isJsonObject()) {

                JsonObject rootAsJsonObject = rootElement.getAsJsonObject();

                Field[] fields = getField(rootAsJsonObject);

                boolean supported = true;

                StringToFieldTypeConverter converter = new StringToFieldTypeConverter();

                for (Field field : fields) {
                    // Unmapped type strings convert to null and are passed to isSupported as they
                    // are.
                    FieldType type = converter.convert(field.getType());
                    if (!FieldType.isSupported(type)) {
                        supported = false;
                        break;
                    }
                }

                if (!supported || isIgnoredCommand(command.getCommandType())) {
                    continue;
                }

                supportedCommandTypes.add(command.getCommandType());
            }
        }

        return supportedCommandTypes;
    }

    /**
     * Checks only that the "props" key exists, so an empty props array still counts.
     */
    public static Set<String> getCommandTypesWithUi(List<Command> commands, String template) {

        Set<String> supportedCommandTypes = new HashSet<>();

        for (Command command : commands) {

            String commandType = command.getCommandType();

            JsonParser parser = Session.getInstance().getJsonParser();
            JsonElement rootElement = parser.parse(findTemplate(commandType, template));

            if (rootElement.isJsonObject()) {
                JsonObject rootAsJsonObject = rootElement.getAsJsonObject();
                if (rootAsJsonObject.has("props")) {
                    supportedCommandTypes.add(command.getCommandType());
                }
            }
        }

        return supportedCommandTypes;
    }

    public static void addCommandIcons(List<Command> commands, String template) {
        for (Command command : commands) {
            String commandType = command.getCommandType();
            JsonParser parser = Session.getInstance().getJsonParser();
            JsonElement rootElement = parser.parse(findTemplate(commandType, template));

            if (rootElement.isJsonObject()) {
                JsonObject rootAsJsonObject = rootElement.getAsJsonObject();
                // Every parsed entry needs an "icon" key. A missing key makes get return null and
                // the getAsString call throw.
                command.setIconUrl(rootAsJsonObject.get("icon").getAsString());
            }
        }
    }

    /**
     * Returns the command's entry serialized back to JSON text. For example, template
     * {"a":{"props":[]}} with type "a" gives {"props":[]}.
     */
    public static String findTemplate(String commandType, String json) {

        JsonParser parser = Session.getInstance().getJsonParser();
        JsonElement rootElement = parser.parse(json);

        if (!rootElement.isJsonObject() || !rootElement.getAsJsonObject().has(commandType)) {
            throw new IllegalArgumentException(String.format("The commandType or json data is wrong. [commandType=%s; data=%s]", commandType, json));
        }

        return rootElement.getAsJsonObject().get(commandType).toString();
    }

    public static List<Value> getValuesFromJson(String json) {

        List<Value> values = new ArrayList<>();
        // The cast requires a top-level JSON array. Each object entry needs "n" as the title and
        // "v" as the raw value, so [{"n":"One","v":"1"}] gives one Value("One","1"), while
        // non-object entries are skipped.
        JsonArray rootArray = (JsonArray) Session.getInstance().getJsonParser().parse(json);

        for (JsonElement element : rootArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            String title = element.getAsJsonObject().get("n").getAsString();
            String rawValue = element.getAsJsonObject().get("v").getAsString();

            values.add(new Value(title, rawValue));
        }

        return values;
    }

    public static Form createForm(String json) {

        JsonElement element = Session.getInstance().getJsonParser().parse(json);

        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(String.format("The template is not json. [template=%s]", json));
        }

        JsonObject rootObject = element.getAsJsonObject();
        Field[] params = getField(rootObject);

        return new Form(params);
    }

    private static Field[] getField(JsonObject jsonObject) {

        // No props key gives an empty array, which FormFragment shows as the no-params view.
        if (jsonObject.has("props")) {
            return getFormFieldsFromJson(jsonObject.getAsJsonArray("props"));
        }
        return new Field[]{};
    }

    private static Field[] getFormFieldsFromJson(JsonArray array) {

        ArrayList<Field> params = new ArrayList<>();

        // Non-object entries and objects without "type" are dropped, so the result can be shorter
        // than props.
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject unit = element.getAsJsonObject();

            Field curParam = getFromField(unit);
            if (curParam != null) {
                params.add(curParam);
            }
        }

        return params.toArray(new Field[params.size()]);
    }

    private static Field getFromField(final JsonObject obj) {

        if (obj.has("type")) {
            // Computed into a final local because the anonymous subclass's initializer reads it.
            final String value = getFieldValue(obj);

            return new Field() {
                {
                    setLabel(getString(obj, "label"));
                    setType(getString(obj, "type"));
                    setTitle(getString(obj, "title"));
                    setDefaultValue(getString(obj, "default"));
                    setValidate(getString(obj, "validate"));
                    setMin(getDouble(obj, "min"));
                    setMax(getDouble(obj, "max"));
                    setMaxLength(getInt(obj, "maxlength"));
                    // The key is "require". When it is absent the field is not required.
                    setRequired(getBoolean(obj, "require"));
                    setValue(value);
                }
            };
        }

        return null;
    }

    private static String getFieldValue(JsonObject obj) {

        if (!obj.has("value")) {
            return null;
        }

        // "value" must be a JSON array. It is kept as raw JSON text for the view's onSetValues.
        return obj.getAsJsonArray("value").toString();
    }

    private static String getString(JsonObject obj, String key) {
        // Only a missing key yields null. An explicit JSON null is a JsonNull, and Gson's
        // getAsString throws on it.
        return obj.get(key) == null ? null : obj.get(key).getAsString();
    }

    private static Integer getInt(JsonObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).getAsInt();
    }

    private static Double getDouble(JsonObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).getAsDouble();
    }

    private static boolean getBoolean(JsonObject obj, String key) {
        return obj.get(key) != null && obj.get(key).getAsBoolean();
    }
}
