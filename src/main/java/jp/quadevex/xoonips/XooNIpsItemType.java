package jp.quadevex.xoonips;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item type of the XooNIps server with its detail fields.
 * 
 * @see XooNIpsSession#getItemTypeList()
 * @see XooNIpsItemFactory
 */
public class XooNIpsItemType {
    private int id;
    private String name;
    private String title;
    private String description;
    private String mainFileField;
    private String previewField;
    /** field name to Field, in the order they were added */
    private Map<String, Field> fields = new LinkedHashMap<String, Field>();

    /**
     * A detail field of an item type.
     */
    public static class Field {
        private String name;
        private String displayName;
        private String type;
        private boolean multiple;
        private boolean readonly;
        private boolean required;
        private boolean hasOptions;
        private String[] options;
        private String[] optionDisplayNames;

        Field(String name, String displayName, String type, boolean multiple, boolean readonly, boolean required, boolean hasOptions, String[] options, String[] optionDisplayNames) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
            this.multiple = multiple;
            this.readonly = readonly;
            this.required = required;
            this.hasOptions = hasOptions;
            this.options = options;
            this.optionDisplayNames = optionDisplayNames;
        }

        /**
         * @return field name, e.g. "detail_field.model_data"
         */
        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * @return "STRING", "FILE" or "DATE"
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

        public boolean hasOptions() {
            return hasOptions;
        }

        public String[] getOptions() {
            return options;
        }

        public String[] getOptionDisplayNames() {
            return optionDisplayNames;
        }
    }

    /**
     * @param id
     *            item type id
     * @param name
     *            item type name, e.g. "xnpmodel"
     * @param title
     *            title shown to users
     * @param description
     *            description
     */
    public XooNIpsItemType(int id, String name, String title, String description) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
    }

    /**
     * Adds a detail field. A field added again under the same name replaces the former one.
     * 
     * @param type
     *            "STRING", "FILE" (its values are file ids) or "DATE"
     */
    public void addField(String name, String displayName, String type, boolean multiple, boolean readonly, boolean required, boolean hasOptions, String[] options, String[] optionDisplayNames) {
        fields.put(name, new Field(name, displayName, type, multiple, readonly, required, hasOptions, options, optionDisplayNames));
    }

    /**
     * @return the detail fields, in the order they were added
     */
    public Field[] getFields() {
        return fields.values().toArray(new Field[0]);
    }

    /**
     * @param name
     *            field name
     * @return the field, or null when the type has none of that name
     */
    public Field getField(String name) {
        return fields.get(name);
    }

    /**
     * @param field
     *            name of the main file field
     */
    public void setMainFileField(String field) {
        this.mainFileField = field;
    }

    /**
     * @return name of the main file field, or null when none
     */
    public String getMainFileField() {
        return mainFileField;
    }

    /**
     * @param field
     *            name of the preview file field
     */
    public void setPreviewField(String field) {
        this.previewField = field;
    }

    /**
     * @return name of the preview file field, or null when none
     */
    public String getPreviewField() {
        return previewField;
    }

    public int getItemTypeID() {
        return id;
    }

    public String getTypeName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
