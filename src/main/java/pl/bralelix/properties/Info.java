/*
 * Hands out a fixed version string and date as constants, through static getters that need no
 * instance or setup.
 */
package pl.bralelix.properties;

/**
 * Application information.
 *
 */
public class Info {
    
    private static final String VERSION = "1.2.0";
    private static final String DATE = "2016-01-05";

    public static String getVersion() {
        return VERSION;
    }

    public static String getDate() {
        return DATE;
    }
    
}
