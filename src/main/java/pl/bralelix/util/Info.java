/*
 * Exposes the library's version and release date as constants with matching static getters.
 */
package pl.bralelix.util;

public class Info {
    public static final String VERSION = "1.3.0";
    public static final String DATE = "2016-06-01";

    public static String getVersion() {
        return VERSION;
    }
    
    public static String getDate() {
        return DATE;
    }
}
