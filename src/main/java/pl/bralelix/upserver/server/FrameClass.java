/*
 * Builds the frames the server sends to clients. Each factory method packs its fields into a
 * payload, writing multi-byte numbers most significant byte first. getRawBytes then puts the type,
 * flags, 16-bit length and payload behind a four-byte marker, and byteString shows the same header
 * and payload as hex for logging. Fields are final once built, but the payload array is stored as
 * passed in.
 */
package pl.bralelix.upserver.server;

import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.tables.Firmware;

public class FrameClass {

    static final int MAX_DATA_LEN = 256;
    /**
     * Size of the type, flags and two length bytes that getRawBytes writes after the marker.
     */
    static final int HEADER_LEN = 4;

    /**
     * Bit values for the flags byte; every factory shown here passes 0.
     */
    static final int FLAG_ENCODED = 1;
    static final int FLAG_AUTOMATIC = 2;

    private final FrameType frameType;
    private final byte flags;
    private final int payloadLength;
    private final byte[] payload;

    FrameClass(FrameType frameType, byte flags, int payloadLength, byte[] payload) {
        this.frameType = frameType;
        this.flags = flags;
        this.payloadLength = payloadLength;
        this.payload = payload;
    }

    /**
     * Header-only frame: null payload and length 0, so getRawBytes skips the payload copy and
     * returns 8 bytes.
     */
    static FrameClass getOKFrame() {
        return new FrameClass(FrameType.FRAME_OK, (byte) 0, 0, null);
    }

    static FrameClass getErrorFrame(ErrorCode ec) {
        byte[] payload = new byte[1];
        // The error goes out as its enum ordinal, so reordering the ErrorCode constants changes
        // the byte the peer receives.
        payload[0] = (byte) ec.ordinal();
        return new FrameClass(FrameType.FRAME_ERROR, (byte) 0, 1, payload);
    }

    static FrameClass getFirmwareAskFrame(Firmware f) {
        // Layout: ROM header, 4-byte file size, 4-byte flash size, 2-byte page size. The null
        // check runs after this allocation and throws UnsupportedOperationException instead of
        // returning null.
        byte[] framedata = new byte[IspHeader.ISP_HEADER_SIZE + 4 + 4 + 2];
        if (f == null) {
            throw new java.lang.UnsupportedOperationException("Wrong Frimware Ask Frame payload size.");
        }
        byte[] romhdr = f.getRomheader();
        System.arraycopy(romhdr, 0, framedata, 0, IspHeader.ISP_HEADER_SIZE);
        int x = IspHeader.ISP_HEADER_SIZE;
        int fileSize = f.getFlash().length;
        int flashSize = f.getFlashSize();
        int pageSize = f.getPageSize();

        // Example: a 70000-byte flash image (0x00011170) is written as 00 01 11 70.
        framedata[x++] = (byte) (fileSize >> 24);
        framedata[x++] = (byte) (fileSize >> 16);
        framedata[x++] = (byte) (fileSize >> 8);
        framedata[x++] = (byte) (fileSize);

        framedata[x++] = (byte) (flashSize >> 24);
        framedata[x++] = (byte) (flashSize >> 16);
        framedata[x++] = (byte) (flashSize >> 8);
        framedata[x++] = (byte) (flashSize);

        // Only the low 16 bits of the page size are kept, so 65536 would be sent as 0.
        framedata[x++] = (byte) (pageSize >> 8);
        framedata[x++] = (byte) (pageSize);

        return new FrameClass(FrameType.FRAME_ASK_FOR_FIRMWARE, (byte) 0, framedata.length, framedata);
    }

    /**
     * Payload is a 4-byte offset, a 2-byte length, then the whole page. length is written as given
     * and is not checked against programPage.length. A null page returns null instead of a frame.
     */
    static FrameClass getDataTransferFrame(byte[] programPage, int offset, int length) {
        if (programPage == null) {
            return null;
        }
        byte[] payload = new byte[programPage.length + 6];
        payload[0] = (byte) (offset >> 24);
        payload[1] = (byte) (offset >> 16);
        payload[2] = (byte) (offset >> 8);
        payload[3] = (byte) (offset);

        payload[4] = (byte) (length >> 8);
        payload[5] = (byte) (length);

        System.arraycopy(programPage, 0, payload, 6, programPage.length);

        return new FrameClass(FrameType.FRAME_DATA_TRANSFER, (byte) 0, payload.length, payload);
    }

    static FrameClass getCheckCRC32Frame(byte[] crc32) {
        return new FrameClass(FrameType.FRAME_CHECK_CRC32, (byte) 0, crc32.length, crc32);
    }

    FrameType getFrameType() {
        return frameType;
    }

    String byteString() {
        String str = "";
        str += String.format("%02x ", frameType.ordinal());
        str += String.format("%02x ", flags);
        str += String.format("%02x ", (payloadLength >> 8) & 0xff);
        str += String.format("%02x ", (payloadLength) & 0xff);
        if (payload != null) {
            if (payloadLength > 0) {
                for (int i = 0; i < payload.length; i++) {
                    str += String.format("%02x ", payload[i]);
                }
            }
        }

        return str;
    }

    byte[] getRawBytes() {
        // Four marker bytes plus the header plus the payload; a 1-byte error frame gives 9 bytes.
        byte[] raw = new byte[payloadLength + 4 + HEADER_LEN];
        int cntr = 0;
        System.arraycopy("sou1".getBytes(), 0, raw, 0, 4);
        cntr += 4;
        raw[cntr++] = (byte) frameType.ordinal();
        raw[cntr++] = flags;
        // Only the low 16 bits of payloadLength fit here; 300 becomes 01 2C.
        raw[cntr++] = (byte) ((payloadLength >> 8) & 0xff);
        raw[cntr++] = (byte) ((payloadLength) & 0xff);
        // Copies payload.length bytes, so payload must be non-null whenever payloadLength is
        // positive, and no longer than payloadLength.
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, raw, cntr, payload.length);
            cntr += payload.length;
        }
        return raw;
    }

    int getFlags() {
        return flags;
    }

    byte[] getPayload() {
        return payload;
    }
}
