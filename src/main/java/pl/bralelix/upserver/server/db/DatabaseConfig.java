/*
 * Builds the Derby JDBC connection URL for the firmware database, choosing the database folder by
 * host operating system. Windows XP reads the common application-data folder from the registry,
 * other Windows versions use the ALLUSERSPROFILE variable, and Unix uses a fixed /etc path.
 */
package pl.bralelix.upserver.server.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.properties.Utilities;

public class DatabaseConfig {
    public static final String DB_CONN_STRING = "jdbc:derby:";
    public static final String DB_USERNAME = "ous";
    public static final String DB_PASSWORD = "ous";

    /**
     * Returns null if the registry query fails and an empty string on systems that are neither
     * Windows nor Unix, so callers must handle both results.
     */
    public static String getJDBCString() {
        if (Utilities.isWindows()) {
            if ("Windows XP".equals(System.getProperty("os.name"))) {
                try {
                    // Windows XP has no ALLUSERSPROFILE-based app data layout, so ask the registry
                    Process process = Runtime.getRuntime().exec("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v \"Common AppData\"");
                    // Waits for the process to exit so that its full output is buffered before
                    // available() sizes the read.
                    process.waitFor();
                    InputStream in = process.getInputStream();
                    byte[] b;
                    b = new byte[in.available()];
                    in.read(b);
                    in.close();

                    String myDocuments = new String(b);
                    // Takes the third tab-separated field of the query output as the folder and
                    // drops its last four characters; output with fewer than three fields throws
                    // ArrayIndexOutOfBoundsException, which the catch does not cover.
                    String[] split = myDocuments.split("\t");
                    String dir = split[2];
                    dir = dir.substring(0, dir.length() - 4);
                    return DB_CONN_STRING + dir + "\\Satel\\UpServ\\firmwares";
                } catch (InterruptedException | IOException ex) {
                    Logger.getLogger(DatabaseConfig.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                    return null;
                }

            } else
                return DB_CONN_STRING + System.getenv("ALLUSERSPROFILE") + "\\Satel\\UpServ\\firmwares";
        } else if (Utilities.isUnix())
            return DB_CONN_STRING + "/etc/Bralelix/UpServ/firmwares";
        else
            return "";
    }
}
