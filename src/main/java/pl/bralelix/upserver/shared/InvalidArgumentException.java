package pl.bralelix.upserver.shared;

/**
 * Thrown when a value given to a parser or a definition is not valid.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(Throwable cause) {
        super(cause);
    }
}
