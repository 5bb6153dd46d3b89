/*
 * Unchecked exception the bit streams throw when a checkpoint address does not match.
 */
package pl.bralelix.util.binary;

@SuppressWarnings({"CheckedExceptionClass", "serial"})
public class BitStreamException extends RuntimeException {

    public BitStreamException() {
    }

    public BitStreamException(String msg) {
        super(msg);
    }
}
