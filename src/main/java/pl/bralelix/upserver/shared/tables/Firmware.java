/*
 * Holds one firmware image as two parts: raw header bytes (romheader), which are parsed into an
 * IspHeader kept in frh, and the flash contents kept in flashImage. The version, date, description
 * and language getters all delegate to frh, so compareTo, toString and getHashName need romheader
 * set first, by a constructor or setRomheader. Flash bytes come in either as a Blob, whose bytes
 * setGecod copies out, or as an array padded with 0xFF to a page boundary. getGecod wraps them
 * back into a SerialBlob, getFlashPart serves slices and getCRC32 checksums the whole image.
 */
package pl.bralelix.upserver.shared.tables;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

import pl.bralelix.upserver.shared.CRC32Bralelix;
import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.LanguageDefinitions;
import pl.bralelix.upserver.shared.Version;

/**
 * Class representing firmware
 * @see Device
 */

public class Firmware implements Serializable, Comparable<Firmware> {

    private int id;
    private int devId;
    private Blob gecod = null;
    /**
     * Read by getFlash, getFlashPart, getCRC32 and getGecod.
     */
    private byte[] flashImage;
    private byte[] romheader = null;
    /**
     * Derived from romheader; setRomheader and the byte-array constructor keep the two in step.
     */
    private IspHeader frh = null;
    private Integer pageSize;
    private Integer flashSize;
    
    public Firmware(){}

    public Firmware(int id, int devId, Blob gecod, byte[] romheader, Integer pageSize, Integer flashSize) {
        this.id = id;
        this.devId = devId;
        this.gecod = gecod;
        // With a null Blob no bytes are copied and flashImage stays null.
        if (gecod != null) {
            setGecod(gecod);
        }
        setRomheader(romheader);
        this.pageSize = pageSize;
        this.flashSize = flashSize;
    }

    /**
     * Pads flash up to a whole number of pages. For example, 1000 bytes with pageSize 256 gives
     * align = 1000 % 256 = 232, so 24 bytes of 0xFF are added and the image becomes 1024 bytes.
     * With pageSize 0 or null flash no padding happens.
     */
    public Firmware(final int id, final byte[] rom, byte[] flash, final int flashSize, final int pageSize) {
        this.id = id;
        this.romheader = rom.clone();
        this.frh = IspHeaderFactory.getIspHeader(this.romheader);
        int align = 0;
        if (flash != null) {
            // Guards the modulo against a zero page size.
            if (pageSize != 0) {
                align = flash.length % pageSize;
            }
            if (align != 0) {
                byte[] f = new byte[flash.length + (pageSize - align)];
                System.arraycopy(flash, 0, f, 0, flash.length);
                for (int i = 0; i < pageSize - align; i++) {
                    f[i + flash.length] = (byte) 0xff;
                }
                flash = f;
            }
        }
        // devId is taken from the parsed header, not from a parameter.
        this.devId = frh.getDevId();
        this.flashImage = flash;
        this.flashSize = flashSize;
        this.pageSize = pageSize;

    }

    @Override
    public String toString() {
        return this.getHashName();
    }

    public Version getVersion() {
        return frh.getVersion();
    }

    public String getVersionString() {
        return frh.getVersionString();
    }

    public String getDateString() {
        return frh.getDateString();
    }

    public String getDescription() {
        return frh.getDescription();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public Blob getGecod() {
        Blob b = null;
        try {
            b = new SerialBlob(flashImage);
        } catch (SQLException ex) {
            Logger.getLogger(Firmware.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return b;
    }

    public byte[] getFlash() {
        return this.flashImage;
    }

    public void setGecod(Blob gecod) {
        try {
            // Blob positions start at 1, so this reads the whole blob; the long length is cast to
            // int. On SQLException the image is set to null.
            this.flashImage = gecod.getBytes(1, (int) gecod.length());
        } catch (SQLException ex) {
            Logger.getLogger(Firmware.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            this.flashImage = null;
        }
    }

    public byte[] getRomheader() {
        return romheader;
    }

    public void setRomheader(byte[] romheader) {
        this.romheader = romheader;
        this.frh = IspHeaderFactory.getIspHeader(romheader);
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getFlashSize() {
        return flashSize;
    }

    public void setFlashSize(Integer flashSize) {
        this.flashSize = flashSize;
    }

    public byte[] getFlashPart(int offset, int length) {
        // Clamps the slice to the end of the image. For example, a 1024-byte image with offset
        // 1000 and length 64 gives length 24.
        if (flashImage.length < offset + length) {
            length = flashImage.length - offset;
        }
        byte[] rv;
        try {
            rv = new byte[length];
            System.arraycopy(flashImage, offset, rv, 0, rv.length);
        } catch (Exception e) {
            rv = null;
        }
        return rv;
    }

    public byte[] getCRC32() {
        CRC32Bralelix crc = new CRC32Bralelix();
        byte[] bcrc = new byte[4];
        crc.reset();
        crc.update(this.flashImage);
        long crcv = crc.getValue();
        // Packs the checksum most significant byte first. For example, 0x12345678 becomes {0x12,
        // 0x34, 0x56, 0x78}; each cast keeps the low 8 bits.
        bcrc[0] = (byte) (crcv >> 24);
        bcrc[1] = (byte) (crcv >> 16);
        bcrc[2] = (byte) (crcv >> 8);
        bcrc[3] = (byte) crcv;
        return bcrc;
    }

    public int getLanguage() {
        return frh.getLanguage();
    }

    public void setLanguage(int lang) {
    }

    public String getVersionId() {
        return frh.getVersionString();
    }

    public void setVersionId(String versionId) {
    }

    public String getVersionDate() {
        return frh.getDateString();
    }

    public void setVersionDate(String versionDate) {
    }

    public boolean isThisNewer(IspHeader header) {
        // True only when this version is strictly greater than the header's; an equal version
        // returns false.
        return this.getVersion().compareTo(header.getVersion()) > 0;
    }

    @Override
    public int compareTo(Firmware o) {
        // Orders by version alone, so images that differ only in language compare as equal.
        return this.getVersion().compareTo(o.getVersion());
    }

    public String getHashName() {
        // Builds "version date langcode", joined by single spaces; toString returns the same
        // string.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getVersionId());
        stringBuilder.append(" ");
        stringBuilder.append(getVersionDate());
        stringBuilder.append(" ");
        stringBuilder.append(LanguageDefinitions.getLangCode(getLanguage()));
        return stringBuilder.toString();
    }
    
}
