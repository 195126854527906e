/*
 * Carries a numeric code next to the message, so callers can branch without parsing text.
 */
package lannotec;

/**
 * A remote call that failed: the server's code and error text, or why it could not be sent.
 */
public class RemoteCallException extends RuntimeException {
    /**
     * CODE_NO_SERVER (-1) when the call never got through, otherwise a code from MessengerCore.
     */
    public final int code;

    public RemoteCallException(int code, String message) {
        super(message);
        this.code = code;
    }
}
