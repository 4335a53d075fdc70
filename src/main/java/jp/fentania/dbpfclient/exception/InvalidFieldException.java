package jp.fentania.dbpfclient.exception;

/**
 * Thrown when a form field holds a value that cannot be used, such as an empty one.
 */
public class InvalidFieldException extends Exception {

    public InvalidFieldException(String msg) {
        super(msg);
    }
}
