package pl.bralelix.properties;

/**
 * Tells the operating system the application runs on.
 */
public class Utilities {

    private static String osName() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    /**
     * @return true on Linux, other Unix systems and Mac OS X.
     */
    public static boolean isUnix() {
        String os = osName();
        return isMac() || os.contains("nux") || os.contains("nix") || os.contains("aix") || os.contains("sunos") || os.contains("bsd");
    }
}
