package jp.fentania.dbpfclient.exception;

/**
 * Thrown when a part of the application could not be set up at start.
 */
public class InitializationException extends Exception {

    public InitializationException(String msg) {
        super(msg);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
