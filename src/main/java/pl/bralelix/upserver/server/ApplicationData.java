/*
 * Reads the application name, version numbers and build date from the Application resource bundle,
 * loaded once when the class is initialised, and formats them for display. Each getter looks the
 * key up on every call, so a missing key throws MissingResourceException and a non-numeric version
 * value makes the int getters throw NumberFormatException.
 */
package pl.bralelix.upserver.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Klasa zwracająca informacje na temat aplikacji oraz wersji
 */
public class ApplicationData {

    private static final ResourceBundle appBundle = ResourceBundle.getBundle("pl/bralelix/upserver/server/Application");
    private static final String NAME = "app.name";
    private static final String TITTLE_PATTERN = "app.title.pattern";
    private static final String MAJOR = "app.version.major";
    private static final String MINOR = "app.version.minor";
    private static final String BUILD = "app.version.build";
    private static final String BUILD_DATE = "app.build.date";
    private static final String BUILD_TIME = "app.build.time";

    public static String getAppName(){
        return appBundle.getString(NAME);
    }

    public static String getApplicationName(){
        // The title pattern gets the name, major and minor as arguments {0}, {1} and {2}; the
        // build number is not passed to it.
        return MessageFormat.format(appBundle.getString(TITTLE_PATTERN),
                appBundle.getString(NAME),
                appBundle.getString(MAJOR),
                appBundle.getString(MINOR));
    }

    public static int getMajor(){
        return Integer.parseInt(appBundle.getString(MAJOR));
    }
    
    public static int getMinor(){
        return Integer.parseInt(appBundle.getString(MINOR));
    }
    
    public static int getBuild(){
        return Integer.parseInt(appBundle.getString(BUILD));
    }
    
	public static String getVersionString(){
		// Major is used as stored while minor and build are zero-padded, so major 1, minor 2 and
		// build 7 give 1.02.007.
		return appBundle.getString(MAJOR)	+ "." +
		String.format("%02d", Integer.parseInt(appBundle.getString(MINOR))) + "." +
		String.format("%03d", Integer.parseInt(appBundle.getString(BUILD)));
	}
    
    public static String getDateString(){
    	return appBundle.getString(BUILD_DATE);
    }
}
