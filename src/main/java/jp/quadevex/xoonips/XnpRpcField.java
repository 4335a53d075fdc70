package jp.quadevex.xoonips;

import java.util.Map;

/**
 * A field of an item type (struct members <code>name</code>, <code>display_name</code>,
 * <code>type</code>, <code>multiple</code>, <code>readonly</code>, <code>required</code>,
 * <code>options</code>, <code>option_display_names</code>).
 */
public class XnpRpcField {
    private String name;
    private String displayName;
    private String type;
    private boolean multiple;
    private boolean readonly;
    private boolean required;
    private String[] options;
    private String[] optionDisplayNames;

    XnpRpcField(Map m) {
        name = XnpRpc.str(m, "name");
        displayName = XnpRpc.str(m, "display_name");
        type = XnpRpc.str(m, "type");
        multiple = XnpRpc.bool(m, "multiple");
        readonly = XnpRpc.bool(m, "readonly");
        required = XnpRpc.bool(m, "required");
        options = XnpRpc.strings(m, "options");
        optionDisplayNames = XnpRpc.strings(m, "option_display_names");
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return "string", "int" (a file id) or "calendar"
     */
    public String getType() {
        return type;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * @return true when the field's value is chosen from options
     */
    public boolean hasOptions() {
        return options.length > 0;
    }

    public String[] getOptions() {
        return options;
    }

    public String[] getOptionDisplayNames() {
        return optionDisplayNames;
    }
}
