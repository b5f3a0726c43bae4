package app.transfer;

/**
 * Thrown when a value cannot be read from its stream, and handed to a {@link Receiver}.
 */
public class TransferException extends Exception {
    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
