/*
 * Reads the start flags, sets up the logger and then starts the server thread.
 */
package pl.bralelix.upserver.server;

import pl.bralelix.properties.AppFolders;

/**
 *
 *
 * Program start argument list
 * -bralelix   -   run as global server
 * -logon   -   enable logging
 *
 */
public class Main {

    private static final String APP_NAME = "UpServ";

    public static void main(String[] args) {
        AppFolders.init(APP_NAME);
        String msg = "";
        boolean global = false;
        boolean logging = false;
        for (String arg : args) {
            msg += arg + ", ";
            switch (arg) {
                case "-bralelix":
                    global = true;
                    break;
                // Falls through into the empty default, which has no further effect.
                case "-logon":
                    logging = true;
                default:
            }
        }

        // Must come after AppFolders.init, because an enabled logger places its file in the app
        // data folder.
        ServerLogger.init(logging);
        ServerLogger.printf("Start programu: %s", msg);
   
        new ServerMain(global).start();

    }
    
    
}
