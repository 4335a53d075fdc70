package jp.quadevex.xoonips;

import org.apache.xmlrpc.XmlRpcException;

/**
 * An error of the XooNIps library or of the XooNIps server.
 * 
 * It carries one or more messages, each with a code. An error of the server carries the fault
 * code (e.g. 101 the session timed out, 104 no such item); an error of the library has code 0.
 */
public class XooNIpsException extends Exception {
    private static final long serialVersionUID = 1L;
    private int[] codes;

    /**
     * An error with one message, code 0.
     * 
     * @param message
     *            message
     */
    public XooNIpsException(String message) {
        this(0, message, null);
    }

    private XooNIpsException(int code, String message, Throwable cause) {
        super(message, cause);
        this.codes = new int[] { code };
    }

    /**
     * Turns an exception into a XooNIpsException. A XooNIpsException is returned unchanged; an
     * XmlRpcException (a server fault) gives its fault code and fault string; any other exception
     * gives its message with code 0.
     * 
     * @param e
     *            the exception
     * @return XooNIpsException
     */
    public static XooNIpsException extractXooNIpsServerError(Exception e) {
        if (e instanceof XooNIpsException) {
            return (XooNIpsException) e;
        }
        if (e instanceof XmlRpcException) {
            return new XooNIpsException(((XmlRpcException) e).code, e.getMessage(), e);
        }
        return new XooNIpsException(0, e.getMessage(), e);
    }

    /**
     * @return number of messages
     */
    public int countMessage() {
        return codes.length;
    }

    /**
     * @param i
     *            number of the message, from 0
     * @return code of the i-th message
     */
    public int getCode(int i) {
        return codes[i];
    }
}
