/*
 * Process-wide holder for the gui Bundle resource bundle. init must run once before getString is
 * used; a second call throws InternalError, and calling getString before init throws
 * NullPointerException.
 */
package pl.bralelix.upserver.client.gui;

import java.util.ResourceBundle;

class CustomLocalizator {

    private final ResourceBundle bundle;
    private static CustomLocalizator instance;

    private CustomLocalizator() {
        bundle = ResourceBundle.getBundle("pl.bralelix.upserver.client.gui.Bundle");
    }

    public static void init() {
        if (instance != null) {
            throw new InternalError();
        }
        instance = new CustomLocalizator();
    }

    public static String getString(String key) {
        return instance.bundle.getString(key);
    }
}
