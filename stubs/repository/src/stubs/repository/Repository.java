/*
 * Stand-in for the repository server (the XooNIps site of the Dynamic Brain Platform), written for
 * tests and local runs: the store of users, indexes, model items and their files.
 */
package stubs.repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Everything the stand-in serves, read from its data folder at start: <code>users.properties</code>
 * (user = password), <code>preference.properties</code> (the limits), <code>indexes.tsv</code>,
 * <code>items.tsv</code> (one model item per line) and the model files under <code>files/</code>.
 * Changes made through the API live in memory only; the folder is never written.
 */
class Repository {
    static final String MODEL_DATA = "detail_field.model_data";
    static final String CREATOR = "detail_field.creator";
    static final String DESCRIPTION = "detail_field.description";
    static final String PAPER_TITLE = "detail_field.paper_title";
    static final String PAPER_AUTHOR = "detail_field.paper_author";

    /** The only item type: models. */
    final ItemType modelType;
    final Map<String, String> users = new LinkedHashMap<String, String>();
    final Properties preferences = new Properties();
    final Map<Integer, Index> indexes = new LinkedHashMap<Integer, Index>();
    final Map<Integer, Item> items = new TreeMap<Integer, Item>();
    final Map<Integer, StoredFile> files = new TreeMap<Integer, StoredFile>();
    private int nextItemId = 1;
    private int nextFileId = 1;

    /**
     * Reads the data folder.
     */
    Repository(File folder) throws IOException {
        modelType = new ItemType(1, "xnpmodel", "Model", "Models of the brain and the body, with their model file",
                MODEL_DATA, "");
        modelType.fields.add(new Field(MODEL_DATA, "Model file", "int", false, false, true));
        modelType.fields.add(new Field(CREATOR, "Creator", "string", false, false, false));
        modelType.fields.add(new Field(DESCRIPTION, "Description", "string", false, false, false));
        modelType.fields.add(new Field(PAPER_TITLE, "Paper title", "string", false, false, false));
        modelType.fields.add(new Field(PAPER_AUTHOR, "Paper authors", "string", false, false, false));

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "users.properties"))) {
            p.load(in);
        }
        for (String name : p.stringPropertyNames()) {
            users.put(name, p.getProperty(name));
        }
        try (InputStream in = new FileInputStream(new File(folder, "preference.properties"))) {
            preferences.load(in);
        }
        for (String[] c : readTsv(new File(folder, "indexes.tsv"))) {
            Index index = new Index(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2], c[3]);
            indexes.put(index.id, index);
        }
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        File fileFolder = new File(folder, "files");
        for (String[] c : readTsv(new File(folder, "items.tsv"))) {
            // item_id ext_id owner indexes creation_date registration_date title creator
            // description paper_title paper_author file_id file
            Item item = new Item();
            item.id = Integer.parseInt(c[0]);
            item.itemType = modelType.id;
            item.extId = c[1];
            item.owner = c[2];
            for (String index : c[3].split(",")) {
                item.indexes.add(Integer.valueOf(index.trim()));
            }
            try {
                item.creationDate = dates.parse(c[4]);
                item.registrationDate = dates.parse(c[5]);
            } catch (ParseException ex) {
                throw new IOException("bad date in items.tsv: " + c[0], ex);
            }
            item.lastModifiedDate = item.registrationDate;
            item.titles.add(c[6]);
            item.add(CREATOR, c[7]);
            item.add(DESCRIPTION, c[8]);
            item.add(PAPER_TITLE, c[9]);
            item.add(PAPER_AUTHOR, c[10]);
            StoredFile file = new StoredFile();
            file.id = Integer.parseInt(c[11]);
            file.fileType = MODEL_DATA;
            file.originalName = c[12];
            file.mimetype = mimetypeOf(c[12]);
            file.caption = "model file";
            file.contents = Files.readAllBytes(new File(fileFolder, c[12]).toPath());
            files.put(file.id, file);
            item.add(MODEL_DATA, String.valueOf(file.id));
            items.put(item.id, item);
            nextItemId = Math.max(nextItemId, item.id + 1);
            nextFileId = Math.max(nextFileId, file.id + 1);
        }
    }

    /**
     * The lines of a tab-separated file, without empty lines and lines starting with '#'.
     */
    private static List<String[]> readTsv(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static String mimetypeOf(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".xml")) {
            return "text/xml";
        }
        if (n.endsWith(".zip")) {
            return "application/zip";
        }
        return "text/plain";
    }

    ItemType itemType(int id) {
        return id == modelType.id ? modelType : null;
    }

    int newItemId() {
        return nextItemId++;
    }

    int newFileId() {
        return nextFileId++;
    }

    /**
     * Finds an item by "item_id" (a number) or "ext_id"; null when there is none.
     */
    Item findItem(String id, String idType) {
        if ("ext_id".equals(idType)) {
            for (Item item : items.values()) {
                if (item.extId.equals(id)) {
                    return item;
                }
            }
            return null;
        }
        if ("item_id".equals(idType)) {
            return items.get(number(id, -1));
        }
        return null;
    }

    /**
     * The field names of an item's type that hold file ids.
     */
    List<String> fileFields(Item item) {
        List<String> names = new ArrayList<String>();
        ItemType type = itemType(item.itemType);
        if (type != null) {
            for (Field f : type.fields) {
                if (f.type.equals("int")) {
                    names.add(f.name);
                }
            }
        }
        return names;
    }

    /**
     * The stored files an item's file fields name, in field order.
     */
    List<StoredFile> filesOf(Item item) {
        List<StoredFile> list = new ArrayList<StoredFile>();
        for (String field : fileFields(item)) {
            for (String value : item.values(field)) {
                StoredFile f = files.get(number(value, -1));
                if (f != null && !list.contains(f)) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * A decimal number; otherwise when the text is null or not a number.
     */
    static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    /**
     * Removes a file from the store and its id from every item's file fields.
     */
    void removeFile(int fileId) {
        files.remove(fileId);
        String id = String.valueOf(fileId);
        for (Item item : items.values()) {
            for (String field : fileFields(item)) {
                item.values(field).remove(id);
            }
        }
    }

    /**
     * The words of a query, split at white space.
     */
    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (String w : text.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    /**
     * True when every word occurs in the text (case-insensitive).
     */
    static boolean containsAll(String text, List<String> words) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (!t.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text of an item's own fields: titles, keywords, comment, model ID and its string
     * details.
     */
    String itemText(Item item) {
        StringBuilder b = new StringBuilder();
        for (String s : item.titles) {
            b.append(s).append('\n');
        }
        for (String s : item.keywords) {
            b.append(s).append('\n');
        }
        b.append(item.comment).append('\n').append(item.extId).append('\n');
        List<String> fileFields = fileFields(item);
        for (Map.Entry<String, List<String>> e : item.details.entrySet()) {
            if (!fileFields.contains(e.getKey())) {
                for (String s : e.getValue()) {
                    b.append(s).append('\n');
                }
            }
        }
        return b.toString();
    }

    /**
     * The text of an item's files: their names, captions and contents.
     */
    String fileText(Item item) {
        StringBuilder b = new StringBuilder();
        for (StoredFile f : filesOf(item)) {
            b.append(f.originalName).append('\n').append(f.caption).append('\n')
                    .append(new String(f.contents, StandardCharsets.UTF_8)).append('\n');
        }
        return b.toString();
    }

    /**
     * Order of items for a sort field of searchItem ("title" when unknown), ties by item id.
     */
    static Comparator<Item> order(String field) {
        Comparator<Item> c;
        if ("item_id".equals(field)) {
            c = Comparator.comparingInt(i -> i.id);
        } else if ("ext_id".equals(field)) {
            c = Comparator.comparing(i -> i.extId);
        } else if ("last_modified_date".equals(field)) {
            c = Comparator.comparing(i -> i.lastModifiedDate);
        } else if ("registration_date".equals(field)) {
            c = Comparator.comparing(i -> i.registrationDate);
        } else if ("creation_date".equals(field)) {
            c = Comparator.comparing(i -> i.creationDate);
        } else {
            c = Comparator.comparing(i -> i.title().toLowerCase(Locale.ROOT));
        }
        return c.thenComparingInt(i -> i.id);
    }

    /** An item type with its detail fields. */
    static class ItemType {
        final int id;
        final String name;
        final String title;
        final String description;
        final String mainFile;
        final String previewFile;
        final List<Field> fields = new ArrayList<Field>();

        ItemType(int id, String name, String title, String description, String mainFile, String previewFile) {
            this.id = id;
            this.name = name;
            this.title = title;
            this.description = description;
            this.mainFile = mainFile;
            this.previewFile = previewFile;
        }
    }

    /** A detail field of an item type; type "string", or "int" for a file id. */
    static class Field {
        final String name;
        final String displayName;
        final String type;
        final boolean multiple;
        final boolean readonly;
        final boolean required;

        Field(String name, String displayName, String type, boolean multiple, boolean readonly, boolean required) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
            this.multiple = multiple;
            this.readonly = readonly;
            this.required = required;
        }
    }

    /** An index (a folder items are filed in). */
    static class Index {
        final int id;
        final int parent;
        final String openLevel;
        final String name;

        Index(int id, int parent, String openLevel, String name) {
            this.id = id;
            this.parent = parent;
            this.openLevel = openLevel;
            this.name = name;
        }
    }

    /** A file of an item. */
    static class StoredFile {
        int id;
        String fileType;
        String originalName;
        String mimetype;
        String caption;
        byte[] contents;
    }

    /** An item with its basic fields and its detail values (several values per key allowed). */
    static class Item {
        int id;
        int itemType;
        String owner = "";
        String extId = "";
        List<String> titles = new ArrayList<String>();
        List<String> keywords = new ArrayList<String>();
        String comment = "";
        String lang = "eng";
        String url = "";
        List<Integer> indexes = new ArrayList<Integer>();
        List<Integer> relatedTo = new ArrayList<Integer>();
        Date creationDate;
        Date registrationDate;
        Date lastModifiedDate;
        Map<String, List<String>> details = new LinkedHashMap<String, List<String>>();

        String title() {
            return titles.isEmpty() ? "" : titles.get(0);
        }

        /** The values of a detail key, a live list (empty when none). */
        List<String> values(String key) {
            List<String> v = details.get(key);
            if (v == null) {
                v = new ArrayList<String>();
                details.put(key, v);
            }
            return v;
        }

        /** The first value of a detail key, or "". */
        String detail(String key) {
            List<String> v = details.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        void add(String key, String value) {
            values(key).add(value);
        }
    }
}
