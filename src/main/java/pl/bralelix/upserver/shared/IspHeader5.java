/*
 * Decodes a format-5 header in big-endian order. Byte 0 is the info byte, byte 1 the language,
 * bytes 2-3 the device id, and bytes 4-7 the version text in M.mm form. After one separator byte,
 * bytes 9-18 hold a yyyy-MM-dd date, then a space, bytes 20-51 the description and byte 52 the
 * crc. Each checkpoint argument equals the offset of the field read next.
 */
package pl.bralelix.upserver.shared;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

public class IspHeader5 extends IspHeader {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String VERSION_FORMAT = "M.mm";

    /**
     * Create ISP file header object based on byte array containing it.
     *
     * @param header ISP file header.
     * @throws java.io.UnsupportedEncodingException
     * @throws pl.bralelix.upserver.shared.InvalidArgumentException
     * @throws java.io.IOException
     */
    public IspHeader5(byte[] header) throws UnsupportedEncodingException, InvalidArgumentException, IOException {
        super(header);
        BitInputStream bis = new BitInputStream(header, ByteOrder.BIG_ENDIAN);
        bis.readByte(); // INFO BYTE
        bis.checkpoint(1L);
        // Masking makes the language 0-255, so a raw 0xFF byte becomes 255 and maps to "UN" rather
        // than -1.
        language = bis.readByte() & 0xff;

        bis.checkpoint(2L);
        devId = bis.readShort();

        bis.checkpoint(4L);
        // For example "1.05" against "M.mm" yields major 1, minor 5, build 0.
        String version = bis.readString(4);
        bis.readByte(); // '\0'
        bis.checkpoint(9L);
        String date = bis.readString(10);
        this.version = new Version(version, VERSION_FORMAT, date, DATE_FORMAT);

        bis.readByte(); //' '
        bis.checkpoint(20L);
        description = bis.readString(32);
        bis.checkpoint(52L);

        crc = bis.readByte();
    }

    @Override
    public String getVersionString() {
        // Renders major 1, minor 5 back as "1.05".
        return version.getVersionString(VERSION_FORMAT);
    }

}
