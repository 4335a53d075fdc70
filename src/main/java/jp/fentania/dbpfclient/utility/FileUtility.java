package jp.fentania.dbpfclient.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtility {

    private FileUtility() {
    }

    /**
     * Reads the whole stream in the given charset and closes it. A stream that cannot be read
     * gives "".
     */
    public static String readStreamToString(InputStream in, String charset) {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } catch (IOException ex) {
            return "";
        }
    }

    public static void copy(byte[] contents, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            out.write(contents);
        }
    }

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The lower-cased text after the last dot of the name, without the dot: "a/b.XML" gives "xml".
     * A name without a dot gives "".
     */
    public static String getSuffix(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }

    public static String getFileExtension(File file) {
        return getSuffix(file.getName());
    }
}
