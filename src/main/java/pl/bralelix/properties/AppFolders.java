package pl.bralelix.properties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide paths to standard application folders. Paths are different for example in Windows ands Linux.
 * After init(String, FolderFactory) other modules in package can be initiated.
 * During initialize main application class name should be used.
 *
 */
public class AppFolders {

    /**
     * Self instance.
     */
    private static AppFolders instance = null;

    /**
     * Shared logger, also used by the nested factory.
     */
    private static final Logger LOG = Logger.getLogger(AppFolders.class.getName());

    private static final String APPDATA = "APPDATA";

    private static final String USER_HOME = "user.home";

    private static final String BRALELIX = "Bralelix";

    private final FolderFactory factory;

    private File appDataFolder;

    private File configFolder;

    private File logFolder;

    private File cacheFolder;

    private File localDataFolder;

    /**
     * Application setting directory
     *
     * @return Setting folder
     */
    public final File getAppDataFolder() {
        // The folder is resolved on first use and cached. If the factory returns null because the
        // folder could not be made, nothing is cached and the next call tries again.
        if (appDataFolder == null) {
            appDataFolder = factory.getAppDataFolder();
        }
        return appDataFolder;
    }

    /**
     * Application configuration folder
     *
     * @return Configuration folder
     */
    public final File getConfigFolder() {
        if (configFolder == null) {
            configFolder = factory.getConfigFolder();
        }
        return configFolder;
    }

    /**
     * Application log files folder
     *
     * @return Log files folder
     */
    public final File getLogFolder() {
        if (logFolder == null) {
            logFolder = factory.getLogFolder();
        }
        return logFolder;
    }

    /**
     * Application cache folder. Temporary file for application.
     *
     * @return Cache folder
     */
    public final File getCacheFolder() {
        if (cacheFolder == null) {
            cacheFolder = factory.getCacheFolder();
        }
        return cacheFolder;
    }

    /**
     * Application data files folder.
     *
     * @return Data files folder.
     */
    public File getLocalDataFolder() {
        if (localDataFolder == null) {
            localDataFolder = factory.getLocalDataFolder();
        }
        return localDataFolder;
    }

    /**
     * Constructor. Should use some factory to build needed folders.
     *
     * @param factory Factory of folders.
     */
    private AppFolders(FolderFactory factory) {
        // Construction goes only through init, so there is at most one instance.
        this.factory = factory;
    }

    /**
     * Get self instance of class AppFolders.
     * @return Self instance of class AppFolders.
     */
    public static AppFolders getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    /**
     * Self instance must be initialized first. Use this static method after any main method to pass application name.
     * While using this method default factory is using.
     *
     * @param appName High level application name. One from application creates, as a container for many applications.
     */
    public static void init(String appName) {
        // Uses the platform layout from FolderFactory, keyed by appName.
        init(appName, new FolderFactory(appName));
    }

    /**
     * Self instance must be initialized first. Use this static method after any main method to pass application name.
     * While using this method custom factory is using.
     *
     * @param appName high level application name. One from application creates, as a container for many applications.
     * @param folderFactory concrete implementation of folder factory.
     */
    public static void init(String appName, FolderFactory folderFactory) {
        // init may run only once. A second call throws, even with another name or factory, so
        // folder paths stay stable after the first use.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new AppFolders(folderFactory);
    }

    public String getApplicationName() {
        // Reads the nested factory's private field, which is allowed because FolderFactory is a
        // member class.
        return factory.appName;
    }

    /**
     * Factory of application folders. Each folders are handled methods here.
     */
    protected static class FolderFactory {

        /**
         * High level application name. One from application creates, as a container for many applications.
         */
        private final String appName;

        /**
         * Constructor. Set application name.
         * @param appName High level application name. One from application creates, as a container for many applications.
         */
        public FolderFactory(String appName) {
            this.appName = appName;
        }

        /**
         * Application setting directory
         *
         * @return Setting folder
         */
        protected File getAppDataFolder() {
            if (Utilities.isWindows()) {
                return createIfNotExists(new File(System.getenv(APPDATA) + File.separator + BRALELIX + File.separator + appName));
            } else if (Utilities.isMac()) {
                return createIfNotExists(new File(System.getProperty(USER_HOME), "Library/Application Support/Bralelix/" + appName));
            } else if (Utilities.isUnix()) {
                // Unix and unrecognised systems both use a hidden folder in the home directory,
                // e.g. ~/.bralelix/Demo.
                return createIfNotExists(new File(System.getProperty(USER_HOME) + File.separator + ".bralelix" + File.separator + appName));
            }
            return createIfNotExists(new File(System.getProperty(USER_HOME) + File.separator + ".bralelix" + File.separator + appName));
        }

        /**
         * Application configuration folder
         *
         * @return Configuration folder
         */
        public File getConfigFolder() {
            // Mac is excluded explicitly so it keeps the per-user folder rather than /etc.
            if (Utilities.isUnix() && !Utilities.isMac()) {
                // System folder names are lowercased: appName "Demo" gives /etc/demo.
                File etc = createIfNotExists(new File("/etc/" + appName.toLowerCase()));
                // an ordinary user cannot create a folder in /etc: the settings go to the user's own folder
                return etc != null ? etc : getAppDataFolder();
            } else {
                return getAppDataFolder();
            }
        }

        /**
         * Application data files folder.
         *
         * @return Data files folder, or null if it cannot be created.
         */
        public File getLocalDataFolder() {
            if (Utilities.isUnix() && !Utilities.isMac()) {
                // There is no per-user fallback here. If /var/local cannot be created the result
                // is null, and callers must handle it.
                return createIfNotExists(new File("/var/local/" + appName.toLowerCase() + "/data"));
            } else {
                return createIfNotExists(new File(getAppDataFolder(), "data"));
            }
        }

        /**
         * Application log files folder
         *
         * @return Log files folder, or null if it cannot be created.
         */
        public File getLogFolder() {
            if (Utilities.isMac()) {
                return createIfNotExists(new File(System.getProperty(USER_HOME), "Library/Logs/Bralelix/" + appName));
            } else if (Utilities.isUnix()) {
                // Same as above: no fallback, so this returns null if /var/log/<name> cannot be
                // created.
                return createIfNotExists(new File("/var/log/" + appName.toLowerCase()));
            } else {
                return createIfNotExists(new File(getAppDataFolder(), "Logs"));
            }
        }

        /**
         * Application cache folder. Temporary file for application.
         *
         * @return Cache folder
         */
        public File getCacheFolder() {
            if (Utilities.isMac()) {
                return createIfNotExists(new File(System.getProperty(USER_HOME), "Library/Caches/Bralelix/" + appName));
            } else if (Utilities.isUnix()) {
                return createIfNotExists(new File("/var/cache/" + appName.toLowerCase()));
            } else {
                return createIfNotExists(new File(getAppDataFolder(), "Caches"));
            }
        }

        /**
         * Create folder if it not exists. If folder does not exist, log message is generated and
         * the folder with its parents is created.
         *
         *
         * @param f Checking file.
         *
         * @return Checking file if it exists or was created, null if it could not be created.
         */
        private File createIfNotExists(File f) {
            // An existing path is returned as is, even when it is a plain file and not a folder.
            if (!f.exists()) {
                LOG.log(Level.INFO, "Default apllcation configuration path does not exists. Path {0} will be created. ", f);
                // mkdirs also creates missing parents. On failure the error is logged and null is
                // returned instead of throwing.
                if (!f.mkdirs()) {
                    LOG.log(Level.SEVERE, "Can't make folder {0}", f);
                    return null;
                }
            }
            return f;
        }
    }

}
