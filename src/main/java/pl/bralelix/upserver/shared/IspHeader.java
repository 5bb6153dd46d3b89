/*
 * Holds the fields decoded from a fixed-size ISP file header and keeps the raw bytes it came from.
 * Subclass constructors fill in language, devId, version, description and crc. The date and
 * version getters delegate to the Version object, and the language getters delegate to
 * LanguageDefinitions.
 */
package pl.bralelix.upserver.shared;

import java.io.Serializable;

public abstract class IspHeader implements Serializable {

    protected int language;
    protected int devId;
    protected Version version;
    protected String description;
    /**
     * getRawHeader and getHeader both return this same array reference.
     */
    private final byte[] header;
    protected byte crc;

    /**
     * IspHeaderFactory returns null for any array shorter than this.
     */
    public static final int ISP_HEADER_SIZE = 64;

    public IspHeader(byte[] header) {
        this.header = header;
    }

    public String getDescription() {
        return description;
    }

    public int getDevId() {
        return devId;
    }

    public byte[] getRawHeader() {
        return header;
    }

    public Version getVersion() {
        return version;
    }

    public abstract String getVersionString();

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * Not final, unlike the overloads below; neither header subclass here overrides it, so both
     * render yyyy-MM-dd.
     */
    public String getDateString() {
        return version.getDateString(DEFAULT_DATE_FORMAT);
    }

    public final String getDateString(String format) {
        return version.getDateString(format);
    }

    public final String getVersionString(String format) {
        return version.getVersionString(format);
    }

    final public String getLanguageCode() {
        return LanguageDefinitions.getLangCode(language);
    }

    final public String getLanguageName() {
        return LanguageDefinitions.getLangName(language);
    }

    public int getLanguage() {
        return language;
    }

    public byte getCrc() {
        return crc;
    }

    public byte[] getHeader() {
        return header;
    }

}
