/*
 * Decodes a format-6 header in big-endian order with no separator bytes. Byte 0 is the info byte,
 * byte 1 the language, bytes 2-3 the device id, bytes 4-9 the version digits, bytes 10-17 a
 * yyyyMMdd date, bytes 18-49 the description and byte 50 the crc. Each checkpoint argument equals
 * the offset of the field read next.
 */
package pl.bralelix.upserver.shared;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import pl.bralelix.util.binary.BitInputStream;

public class IspHeader6 extends IspHeader {

    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String VERSION_FORMAT_OUT = "M.mm.bbb";
    private static final String VERSION_FORMAT_IN = "Mmmbbb";

    /**
     * Create ISP file header object based on byte array containing it.
     *
     * @param header ISP file header.
     * @throws pl.bralelix.upserver.shared.InvalidArgumentException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.io.IOException
     */
    public IspHeader6(byte[] header) throws InvalidArgumentException, UnsupportedEncodingException, IOException {
        super(header);
        BitInputStream bis = new BitInputStream(header, ByteOrder.BIG_ENDIAN);
        bis.readByte(); // INFO BYTE
        bis.checkpoint(1L);
        // Masking keeps the id in 0-255 to match the LanguageDefinitions keys.
        language = bis.readByte() & 0xff;

        bis.checkpoint(2L);
        devId = bis.readShort();

        bis.checkpoint(4L);
        // For example "105012" against "Mmmbbb" gives major 1, minor 5, build 12.
        String version = bis.readString(6);

        bis.checkpoint(10L);
        String date = bis.readString(8);

        this.version = new Version(version, VERSION_FORMAT_IN, date, DATE_FORMAT);

        bis.checkpoint(18L);
        description = bis.readString(32);
        bis.checkpoint(50L);

        crc = bis.readByte();
    }

    @Override
    public String getVersionString() {
        // The example version renders as "1.05.012", with each field zero-padded to the length of
        // its letter run.
        return version.getVersionString(VERSION_FORMAT_OUT);
    }
}
