/*
 * Reads a byte source bit by bit, taking the least significant bit of each byte first, and also
 * reads aligned bytes, 16- and 32-bit integers, BCD digits and fixed-length strings. The field
 * index counts bits consumed from the start. The field current holds the last fetched byte, and
 * isCurrentReadFlag tells whether that byte still has unread bits; every reader keeps these three
 * in step. Bit reads continue inside the current byte, while byte-level reads first skip the rest
 * of a partly read byte. End of input surfaces as IndexOutOfBoundsException, which read() turns
 * into -1.
 */
package pl.bralelix.util.binary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BitInputStream extends InputStream implements AutoCloseable {

    private final InputStream buf;
    /**
     * Bit position from the start of the stream; index % 8 is the next bit within current, and a
     * multiple of 8 means byte-aligned.
     */
    private long index;
    /**
     * Last byte fetched from buf, meaningful only while isCurrentReadFlag is true.
     */
    private byte current;
    /**
     * True while current has unread bits; it is cleared after the eighth bit or after a multi-byte
     * read, so the next read fetches a fresh byte.
     */
    private Boolean isCurrentReadFlag;
    /**
     * Decides byte order only for readShort and readInt; readBit always takes bits within a byte
     * from low to high.
     */
    private final ByteOrder byteOrder;
    /**
     * When set, readBit and readBooleanTable invert each bit; readNumber and the BCD readers
     * switch it off while they run.
     */
    private boolean readBitZeroAsTrue;

    public BitInputStream(final byte[] buf, final ByteOrder byteOrder) {
        this(new ByteArrayInputStream(buf), byteOrder);
    }

    public BitInputStream(final InputStream buf, final ByteOrder byteOrder) {
        this.buf = buf;
        this.byteOrder = byteOrder;
        this.index = 0;
        this.current = 0;
        this.isCurrentReadFlag = false;
        this.readBitZeroAsTrue = false;
    }

    /**
     * Returns bit index % 8 of current, fetching a byte first when none is pending. Example: with
     * current 0x05 and index 2 the mask is 0x04, so TRUE comes back and index becomes 3.
     */
    public Boolean readBit() throws IOException {
        readCurrentIfNeeded();
        if(isCurrentReadFlag) {
            Boolean bitAsBool = ((current & (1 << (index % BinaryConstants.BYTE_LENGTH))) == 0) ? Boolean.FALSE : Boolean.TRUE;
            if(readBitZeroAsTrue) {
                bitAsBool = !bitAsBool;
            }
            index++;
            // Crossing a byte boundary marks current as used up, so the following call fetches the
            // next byte.
            if(index % BinaryConstants.BYTE_LENGTH == 0) {
                isCurrentReadFlag = false;
            }
            return bitAsBool;
        } else {
            throw new BitStreamException("Problem z czytaniem następnego bajtu");
        }
    }

    private void readCurrentIfNeeded() throws IOException {
        if(!isCurrentReadFlag) {
            readCurrent();
        }
    }

    /**
     * A partly read byte is abandoned: readNextByteIfNeeded moves index to the boundary and
     * fetches the next byte, then index advances a full byte to cover the one returned.
     */
    public byte readByte() throws IOException {
        readNextByteIfNeeded();
        readCurrentIfNeeded();
        index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        isCurrentReadFlag = false;
        return current;
    }

    private void readNextByteIfNeeded() throws IOException {
        if ((index % BinaryConstants.BYTE_LENGTH) != 0) {
            readNextByte();
        }
    }

    /**
     * Joins two bytes according to byteOrder; each readNextByte first advances index past the byte
     * already held. Example: bytes 0x12 then 0x34 give 0x1234 big-endian and 0x3412 little-endian.
     */
    public short readShort() throws IOException {
        readNextByteIfNeeded();
        readCurrentIfNeeded();
        int signed16;
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            signed16 = (current << BinaryConstants.BYTE_LENGTH);
            readNextByte();
            // Masking stops the sign bits of the promoted byte from leaking into the other half;
            // the cast on return supplies the short's sign.
            signed16 = (signed16 & 0xFF00) | (current & 0xFF);
        } else {
            signed16 = current;
            readNextByte();
            signed16 = (signed16 & 0xFF) | ((current << BinaryConstants.BYTE_LENGTH) & 0xFF00);
        }
        index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        isCurrentReadFlag = false;
        return (short) signed16;
    }

    /**
     * Joins four bytes the same way as readShort; the top byte is shifted into bits 24-31, so its
     * sign becomes the int's sign, and the other three are masked to their own 8-bit lanes.
     */
    public int readInt() throws IOException {
        if (index % BinaryConstants.BYTE_LENGTH != 0) {
            readNextByte();
        } else {
            readCurrentIfNeeded();
        }
        int signed32;
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            signed32 = (current << (BinaryConstants.INT_LENGTH - BinaryConstants.BYTE_LENGTH));
            readNextByte();
            signed32 |= (current << (BinaryConstants.INT_LENGTH - BinaryConstants.BYTE_LENGTH * 2)) & 0xFF0000;
            readNextByte();
            signed32 |= (current << BinaryConstants.BYTE_LENGTH) & 0xFF00;
            readNextByte();
            signed32 |= current & 0xFF;
        } else {
            signed32 = current & 0xFF;
            readNextByte();
            signed32 |= (current << BinaryConstants.BYTE_LENGTH) & 0xFF00;
            readNextByte();
            signed32 |= (current << (BinaryConstants.INT_LENGTH - 2 * BinaryConstants.BYTE_LENGTH)) & 0xFF0000;
            readNextByte();
            signed32 |= (current << (BinaryConstants.INT_LENGTH - BinaryConstants.BYTE_LENGTH)) & 0xFF000000;
        }
        // Accounts for the last byte fetched, leaving index at the start of the following byte.
        index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        isCurrentReadFlag = false;
        return signed32;
    }

    /**
     * Reads bitCount bits and puts the first at bit 0, the next at bit 1 and so on; counts above
     * 31 are rejected, so the sign bit is never set. Example: bits 1, 0, 1 give 5. Inversion is
     * off during the read and restored afterwards.
     */
    public int readNumber(int bitCount) throws IOException {
        boolean readBitZeroAsTrueLocal = readBitZeroAsTrue;
        readBitZeroAsTrue = false;
        if(bitCount>31) throw new IndexOutOfBoundsException("maksimum dla bitCount to 31");
        int bitNumber = 0;
        int number = 0;
        int bit;
        while(bitCount-->0) {
            bit = (readBit()) ? 1 : 0;
            number |= bit<<bitNumber++;
        }
        readBitZeroAsTrue = readBitZeroAsTrueLocal;
        return number;
    }

    /**
     * Reads the given number of nibbles, most significant digit first, and builds a decimal total.
     * Example: nibbles 3 then 7 with digits 2 give 37. Nibble values above 9 are added as they
     * are.
     */
    public int readBcd(int digits) throws IOException {
        int result = 0;
        for (int i = 0; i < digits; i++) {
            result *= 10;
            result += readBcd();
        }
        return result;
    }

    public int readBcd() throws IOException {
        return readNumber(BinaryConstants.BCD_LENGTH);
    }

    /**
     * Narrows a long to int, throwing ArithmeticException when the value does not survive the
     * cast.
     */
    private int toIntExact(long value) {
        if ((int)value != value) {
            throw new ArithmeticException("integer overflow");
        }
        return (int)value;
    }

    /**
     * Skips to the next byte boundary, reads length bytes straight from buf, and decodes them as
     * ISO-8859-2 up to the first zero byte. If a single read call returns a count other than
     * length, it throws IndexOutOfBoundsException. A byte held in current is not reused.
     */
    public String readString(int length) throws UnsupportedEncodingException, IOException {
        if(index % BinaryConstants.BYTE_LENGTH > 0) {
            index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        }

        byte[] strBuf = new byte[length];
        int len = buf.read(strBuf);
        if(len != length) {
            throw new IndexOutOfBoundsException();
        }
        int offset = toIntExact(index/BinaryConstants.BYTE_LENGTH);
        // Index is rebuilt from the aligned byte offset plus the bytes consumed, so it stays a
        // multiple of 8.
        index = (long) (offset + length) * BinaryConstants.BYTE_LENGTH;
        isCurrentReadFlag = false;
        
        int i;
        for(i=0; (i < length) && (strBuf[i] != 0); i++);
        length = i;

        return new String(strBuf, 0, length, "ISO-8859-2");
    }

    /**
     * Uses the same alignment and raw read as readString(int), but the text ends at a zero code
     * unit: two zero bytes at an even offset for UTF-16BE, or one zero byte for any other charset.
     */
    public String readString(int length, String charsetName) throws UnsupportedEncodingException, IOException {
        if(index % BinaryConstants.BYTE_LENGTH > 0) {
            index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        }

        byte[] strBuf = new byte[length];
        int len = buf.read(strBuf);
        if(len != length) {
            throw new IndexOutOfBoundsException();
        }
        int offset = toIntExact(index/BinaryConstants.BYTE_LENGTH);
        index = (long) (offset + length) * BinaryConstants.BYTE_LENGTH;
        isCurrentReadFlag = false;
        
        boolean utf16be = charsetName.equals("UTF-16BE");
        int i;
        for(i=0;
            (i < length) &&
              !(utf16be && (strBuf[i] == 0) && (strBuf[i+1] == 0))
           && !((!utf16be) && (strBuf[i] == 0));
            i = utf16be ? i + 2 : i + 1);
        length = i;
        
        // jeśli cały ciąg to same 0xFF, zwróć pusty ciąg
        byte[] strBufFF = new byte[strBuf.length];
        Arrays.fill( strBufFF, (byte)0xFF );
        // The 0xFF test compares the whole buffer read, not the truncated length.
        if(Arrays.equals(strBufFF, strBuf)) return "";

        return new String(strBuf, 0, length, charsetName);
    }

    /**
     * Reads length bits in order through readBit, so readBitZeroAsTrue applies to each entry.
     */
    public Boolean[] readBooleanTable(int length) throws IOException {
        Boolean[] ba = new Boolean[length];
        for(int i = 0; i < ba.length; i++) {
            ba[i] = readBit();
        }
        return ba;
    }

    /**
     * Compares an expected byte address with the bytes touched so far, counting a partly read byte
     * as whole. Example: index 13 gives 1 + 1 = 2.
     */
    public void checkpoint(long index) {
        long actualIndex = (this.index/BinaryConstants.BYTE_LENGTH) + ((this.index % BinaryConstants.BYTE_LENGTH > 0)?1:0);
        if(index != actualIndex)
            throw new BitStreamException("Expected address: " + index + " but actual is: " + actualIndex);
    }

    /**
     * Fetches one byte into current; end of input throws IndexOutOfBoundsException instead of
     * returning -1.
     */
    private void readCurrent() throws IOException {
        int current = buf.read();
        if(current == -1) {
            throw new IndexOutOfBoundsException();
        }
        this.current = (byte)current;
        this.isCurrentReadFlag = true;
    }

    /**
     * Moves index to the next boundary, a full 8 bits when already aligned to account for the byte
     * in current, and then fetches.
     */
    private void readNextByte() throws IOException {
        index += BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);
        readCurrent();
    }

    @Override
    public void close() throws IOException {
        buf.close();
    }

    /**
     * Returns the next aligned byte as 0-255 to meet the InputStream contract, mapping end of
     * input to -1.
     */
    @Override
    public int read() throws IOException {
        int b;

        try {
            b = this.readByte() & 0xff;
        } catch(IndexOutOfBoundsException ex) {
            b = -1;
        }

        return b;
    }

    public boolean isReadBitZeroAsTrue() {
        return readBitZeroAsTrue;
    }

    public void setReadBitZeroAsTrue(boolean readBitZeroAsTrue) {
        this.readBitZeroAsTrue = readBitZeroAsTrue;
    }

    /**
     * Skips n bytes in buf, first completing the partly read byte in index, then adding 8 bits per
     * byte actually skipped. Example: index 3 with two bytes skipped gives 3 + 5 + 16 = 24.
     */
    @Override
    public long skip(long n) throws IOException {
        long skipped = buf.skip(n);
        
        long bitsToEndOfByte = BinaryConstants.BYTE_LENGTH - (index % BinaryConstants.BYTE_LENGTH);

        if(bitsToEndOfByte == BinaryConstants.BYTE_LENGTH) {
            bitsToEndOfByte = 0;
        }

        index += bitsToEndOfByte + BinaryConstants.BYTE_LENGTH * skipped;
        
        isCurrentReadFlag = false;

        return skipped;
    }

    @Override
    public int available() throws IOException {
        return buf.available();
    }
}
