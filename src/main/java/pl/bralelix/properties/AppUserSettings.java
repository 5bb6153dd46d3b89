package pl.bralelix.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

/**
 * Application settings container. Use {@link #getSettings()} to obtain
 * instance.
 *
 */
public final class AppUserSettings extends CustomProperties {

    /**
     * User settings file name and extension
     */
    private static final String FILE_NAME = "user.settings";

    /**
     * Self instance
     */
    private static AppUserSettings instance;

    /**
     * Constructor. Can be called only by {@link #getSettings()}
     * method.
     */
    private AppUserSettings() {
        super();
    }

    /**
     * Create file in default direction
     *
     * @return Path to default file
     */
    private static File getFile() {
        // Requires AppFolders.init first: before that getInstance returns null and this line
        // throws NullPointerException.
        File confFile = new File(AppFolders.getInstance().getConfigFolder(), FILE_NAME);
        if (!confFile.exists()) {
            log.log(Level.WARNING, "Configuration file {0} does not exist in directory {1}. File will be created.", 
                    new Object[]{confFile.getName(), confFile.getParent()});
            try {
                // A creation failure is only logged. The stream opened on this file by the caller
                // then fails with IOException.
                confFile.createNewFile();
            } catch (IOException ex) {
                log.log(Level.SEVERE, "Creating file {0} in directory {1} was impossible.",
                        new Object[]{confFile.getName(), confFile.getParent()});
            }
        }
        return confFile;
    }

    /**
     * Get instance of properties. Instance will be loaded with data from config file.
     *
     * @return Instance of properties.
     *
     */
    public static final AppUserSettings getSettings() {
        if (instance == null) {
            // The instance is assigned before loading, so a failed load still leaves an empty
            // instance whose getters return their defaults.
            instance = new AppUserSettings();
            try (FileInputStream in = new FileInputStream(getFile())) {
                instance.load(in);
            } catch (IOException ex) {
                log.log(Level.SEVERE, null, ex);
            }
        }
        return instance;
    }

    /**
     * Save properties to {@value #FILE_NAME} file in {@link AppFolders#getConfigFolder()
     * } folder.
     *
     * @throws IOException Thrown if file cannot be opened or written.
     */
    public void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            // Properties.store writes the current date as a comment header, then the key and value
            // lines.
            super.store(out, new Date().toString());
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
            // Rethrown after logging so callers can report the failure, as
            // AbstractRecentItems.save does.
            throw ex;
        }
    }

    @Override
    public synchronized Object clone() {
        return super.clone();
    }
}
