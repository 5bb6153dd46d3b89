/*
 * Builds a byte array in memory from single bits, nibble-sized BCD digits, bytes, 16- and 32-bit
 * integers and strings. Bits are packed into current from the least significant bit up. The field
 * index counts bits written, and currentSavedFlag is false while current holds a partial byte not
 * yet written. Byte-level writes first flush that partial byte, leaving its unused high bits zero.
 * getBytes flushes any pending bits before returning the collected bytes.
 */
package pl.bralelix.util.binary;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Stack;

public class BitOutputStream extends OutputStream {

    /**
     * Receives every completed byte; getBytes and reset act on it.
     */
    private final ByteArrayOutputStream stream;
    private long index;
    private byte current;
    /**
     * True when no partial byte is pending, so getBytes and checkpoint do not count current.
     */
    private Boolean currentSavedFlag;
    private final ByteOrder byteOrder;
    /**
     * When set, writeBit stores the opposite bit; writeNumber disables it while writing.
     */
    private boolean writeBitTrueAsZero;

    public BitOutputStream(final ByteOrder byteOrder) {
        // A null byte order is rejected at construction with InternalError.
        if (byteOrder == null) {
            throw new InternalError("ByteOrder can't be null");
        }
        this.stream = new ByteArrayOutputStream();
        this.current = 0;
        this.index = 0;
        this.currentSavedFlag = true;
        this.byteOrder = byteOrder;
        this.writeBitTrueAsZero = false;
    }

    /**
     * Sets bit index % 8 of current when value differs from writeBitTrueAsZero; checkCurrent then
     * emits the byte once eight bits are in it.
     */
    public void writeBit(Boolean value) {
        if (value ^ writeBitTrueAsZero) {
            current |= 1 << (index % BinaryConstants.BYTE_LENGTH);
        }
        index++;
        checkCurrent();
    }

    public void writeByte(byte value) {
        flushByteIfNeeded();
        stream.write(value);
        index += BinaryConstants.BYTE_LENGTH;
    }

    public void writeShort(short value) {
        flushByteIfNeeded();
        // Example: 0x1234 is written as 0x12, 0x34 big-endian and as 0x34, 0x12 little-endian.
        if (byteOrder == ByteOrder.BIG_ENDIAN) { //write big-endian
            stream.write((value >> 8) & BinaryConstants.BYTE_MASK);
            stream.write(value & BinaryConstants.BYTE_MASK);
        } else { //write little-endian
            stream.write(value & BinaryConstants.BYTE_MASK);
            stream.write((value >> 8) & BinaryConstants.BYTE_MASK);
        }
        index += BinaryConstants.SHORT_LENGTH;
    }

    public void writeInt(int value) {
        flushByteIfNeeded();
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            for (int i = 3; i > -1; i--) {
                stream.write((value >> (i * 8)) & BinaryConstants.BYTE_MASK);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                stream.write((value >> (i * 8)) & BinaryConstants.BYTE_MASK);
            }
        }
        index += BinaryConstants.INT_LENGTH;
    }

    /**
     * Writes the low length bits of value, bit 0 first, matching BitInputStream.readNumber.
     * Example: value 6 with length 3 gives bits false, true, true.
     */
    public void writeNumber(int value, int length) {
        boolean writeBitTrueAsZeroLocal = writeBitTrueAsZero;
        writeBitTrueAsZero = false;
        Boolean[] bits = new Boolean[length];
        for (int i = length; i > 0; i--) {
            bits[length-i] = (value % 2 == 1);
            value /= 2;
        }
        writeBooleanTable(bits);
        writeBitTrueAsZero = writeBitTrueAsZeroLocal;
    }

    /**
     * Writes value as length decimal digits, most significant first, one nibble each. Digits above
     * length are dropped and missing ones become zero. Example: 42 with length 3 from an aligned
     * start writes 0x40 and leaves digit 2 pending in the low nibble of the next byte.
     */
    public void writeBcd(int value, int length) {
        flushBcd();
        // Starting at bit 4 puts the first digit in the upper nibble of the current byte.
        Boolean high = index % BinaryConstants.BYTE_LENGTH == BinaryConstants.BCD_LENGTH;
        Stack<Integer> digits = new Stack<Integer>();
        for (int i = 0; i < length; i++) {
            digits.push(value % 10);
            value /= 10;
        }
        while (!digits.empty()) {
            if (high) {
                current |= ((digits.pop() & BinaryConstants.BCD_MASK) << BinaryConstants.BCD_LENGTH);
            } else {
                current |= (digits.pop() & BinaryConstants.BCD_MASK);
            }
            index += BinaryConstants.BCD_LENGTH;
            high = !high;
            checkCurrent();
        }
    }

    /**
     * Encodes with the platform default charset, starting at a byte boundary.
     */
    public void writeString(String value) {
        flushByteIfNeeded();
        for (Byte b : value.getBytes()) {
            stream.write(b);
            index += BinaryConstants.BYTE_LENGTH;
        }
    }

    public void writeString(String value, String charsetName) throws UnsupportedEncodingException {
        flushByteIfNeeded();
        for (Byte b : value.getBytes(charsetName)) {
            stream.write(b);
            index += BinaryConstants.BYTE_LENGTH;
        }
    }

    /**
     * Writes exactly length bytes: encoded bytes past length are dropped, and a shorter string is
     * followed by padByte. Example: a two-byte encoding with length 4 gives those two bytes plus
     * two pad bytes. Index advances by the full length up front.
     */
    public void writeString(String value, int length, byte padByte, String charsetName) throws UnsupportedEncodingException {
        flushByteIfNeeded();
        index += length*BinaryConstants.BYTE_LENGTH;
        for (Byte b : value.getBytes(charsetName)) {
            if(--length<0) {
                break;
            }
            stream.write(b);
        }
        while(length>0) {
            stream.write(padByte);
            length--;
        }
    }

    /**
     * Flushing here moves index to the next byte boundary, so later bit writes start in a fresh
     * byte.
     */
    public byte[] getBytes() {
        if (!currentSavedFlag) {
            flushByte();
        }
        return stream.toByteArray();
    }

    public void writeBooleanTable(Boolean[] values) {
        for (Boolean value : values) {
            writeBit(value);
        }
    }

    /**
     * Expects the number of bytes produced so far, counting a pending partial byte as one.
     */
    public void checkpoint(long index) {
        if (index != this.index / BinaryConstants.BYTE_LENGTH + (currentSavedFlag ? 0 : 1)) {
            throw new BitStreamException("Expected address: " + index + " but actual is: " + (this.index / BinaryConstants.BYTE_LENGTH + (currentSavedFlag ? 0 : 1)));
        }
    }

    @Override
    public void write(int b) {
        writeByte((byte)b);
    }

    /**
     * Writes current once index reaches a byte boundary with bits pending; otherwise marks the
     * byte as pending.
     */
    private void checkCurrent() {
        if ((index % BinaryConstants.BYTE_LENGTH) == 0) {
            if (!currentSavedFlag) {
                stream.write(current);
                current = 0;
                currentSavedFlag = true;
            }
        } else {
            currentSavedFlag = false;
        }
    }

    private void flushByteIfNeeded() {
        if (index % BinaryConstants.BYTE_LENGTH != 0) {
            flushByte();
        }
    }

    /**
     * Writes current as it is and moves index to the next boundary; when index is already aligned,
     * it still writes current and advances a full byte.
     */
    public void flushByte() {
        stream.write(current);
        index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        current = 0;
        currentSavedFlag = true;
    }

    /**
     * Aligns index for BCD: past bit 4 the byte is flushed, below bit 4 index jumps to bit 4 and
     * keeps the bits already in current, and at bit 0 or 4 nothing changes.
     */
    private void flushBcd() {
        if (index % BinaryConstants.BYTE_LENGTH != 0) {
            if (index % BinaryConstants.BYTE_LENGTH > BinaryConstants.BCD_LENGTH) {
                flushByte();
            } else if (index % BinaryConstants.BCD_LENGTH != 0) {
                index += BinaryConstants.BCD_LENGTH - (index % BinaryConstants.BCD_LENGTH);
            }
        }
    }

    /**
     * Clears output and position but keeps byteOrder and writeBitTrueAsZero.
     */
    public void reset() {
        stream.reset();
        index = 0;
        current = 0;
        currentSavedFlag = true;
    }

    public boolean isWriteBitTrueAsZero() {
        return writeBitTrueAsZero;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BitOutputStream setWriteBitTrueAsZero(boolean writeBitTrueAsZero) {
        this.writeBitTrueAsZero = writeBitTrueAsZero;
        return this;
    }
}
