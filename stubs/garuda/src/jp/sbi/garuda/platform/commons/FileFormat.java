/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 */
package jp.sbi.garuda.platform.commons;

/**
 * A file format a gadget reads or writes: the file extension and the format's name.
 */
public class FileFormat {
    private final String fileExtension;
    private final String fileFormat;

    public FileFormat(String fileExtension, String fileFormat) {
        this.fileExtension = fileExtension;
        this.fileFormat = fileFormat;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
