package kd.bos.exception;

/**
 * Stand-in of the Cosmic platform's KDException (not Kingdee code): the platform's unchecked base exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
