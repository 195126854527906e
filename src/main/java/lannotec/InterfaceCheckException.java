/*
 * Thrown when a type fails the remote-interface check; it is unchecked.
 */
package lannotec;

/**
 * A class cannot be used as a remote interface.
 */
public class InterfaceCheckException extends RuntimeException {
    public InterfaceCheckException(String message) {
        super(message);
    }
}
