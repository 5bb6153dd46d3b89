/*
 * Process-wide logger. init builds the single instance. After that, every print goes to standard
 * output and, with a timestamp, to soulogger.txt in the app data folder, which is truncated at
 * startup. mprintf and printByteArray only store a pending prefix, which the next print joins to
 * its own message, so a step can be announced and its result appended on the same line. With
 * logging disabled, every method does nothing beyond the initialization check.
 */
package pl.bralelix.upserver.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.properties.AppFolders;

public class ServerLogger {

    private static ServerLogger instance;
    private final File file;
    private FileOutputStream fos;
    private String buffered;

    private final boolean loggingEnabled;

    private ServerLogger(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        if (loggingEnabled) {
            file = new File(AppFolders.getInstance().getAppDataFolder(), "soulogger.txt");
            try {
                // Append is false, so each run overwrites the previous log. If the file cannot be
                // opened, the process exits with status 0.
                fos = new FileOutputStream(file, false);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ServerLogger.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                System.exit(0);
            }
        } else {
            file = null;
        }
        print("Server logger initialized...");

    }

    public static void init(boolean loggingEnabled) {
        instance = new ServerLogger(loggingEnabled);
    }

    public static ServerLogger getLogger() {
        if (instance != null) {
            return instance;
        }
        // Calls made before init fail here instead of silently dropping the message.
        throw new NullPointerException("Logger has not been initialized");
    }

    static public void printf(String format, Object... args) {
        ServerLogger.getLogger().print(format, args);
    }

    public void print(String format, Object... args) {
        if (loggingEnabled) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String msg = String.format(format, args);
            // Example: mprintf("Create socket...") followed by printf("OK") shows "Create
            // socket...OK" on the console and in the file. With no pending prefix, buffered is set
            // to empty so the file line below does not contain "null".
            if (buffered != null) {
                System.out.println(buffered + msg);
            } else {
                System.out.println(msg);
                buffered = "";
            }
            msg = String.format("[%s] %s%s\n", sdf.format(cal.getTime()), buffered, msg);

            try {
                fos.write(msg.getBytes());
            } catch (IOException ex) {
                Logger.getLogger(ServerLogger.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
            // The prefix is used once; the next print starts without one.
            buffered = null;
        }
    }

    public static void mprintf(String string) {
        ServerLogger logger = ServerLogger.getLogger();
        if (logger.loggingEnabled) {
            logger.buffered = string;
        }
    }

    public static void printByteArray(byte[] byteArray) {
        ServerLogger logger = ServerLogger.getLogger();

        if (logger.loggingEnabled) {
            logger.buffered = "";
            for (int i = 0; i < byteArray.length; i++) {
                logger.buffered += String.format("%x, ", byteArray[i]);
            }
        }
    }

}
