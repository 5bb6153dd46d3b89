/*
 * Shared bit widths and masks for the bit streams: byte, short, int and BCD-digit sizes.
 */
package pl.bralelix.util.binary;

public class BinaryConstants {
    final static int BYTE_LENGTH = 0x08;
    final static int SHORT_LENGTH = 0x10;
    final static int INT_LENGTH = 0x20;
    /**
     * A BCD digit fills one nibble, so two digits make a byte.
     */
    final static int BCD_LENGTH = 0x04;
    final static int BYTE_MASK = 0xFF;
    final static int BCD_MASK = 0x0F;
}
