package pl.bralelix.properties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JSplitPane;

/**
 * Memorize location of dividers after layout change.
 *
 */
public class DividerLocationMemorizer {

    /**
     * Static key to save dividers locations
     */
    private static final String dividerLocationKey = "dividers.location";

    /**
     * Stored locations by name
     */
    private static Map<String, Integer> dividerLocations = null;

    /**
     * Install memorizer on {@link javax.swing.JSplitPane}. Name of split pane will be used as key for listener.
     * First time using this method loads saved locations from disk.
     *
     * Memorize can be installed only if split pane has defined name.
     *
     * @param splitPane JSplitPane to manage changes (name must not be null).
     * @see #install(javax.swing.JSplitPane, java.lang.String)
     */
    public void install(JSplitPane splitPane) {
        // The pane's component name is the storage key, so panes with the same name share one
        // saved location.
        install(splitPane, splitPane.getName());
    }

    /**
     * Install memorizer on {@link javax.swing.JSplitPane}. Name will be used as key for listener.
     * First time using this method loads saved locations from disk.
     *
     * @param splitPane JSplitPane to manage changes (cannot be null).
     * @param name Name for memorizer.
     */
    public static void install(JSplitPane splitPane, String name) {
        // Locations are read from the settings once, on the first install, and shared by all panes
        // in the application.
        if (dividerLocations == null) {
            load();
        }
        Integer location = dividerLocations.get(name);
        if (location != null) {
            // The saved location is restored before the listener is added, so restoring it does
            // not trigger a save.
            splitPane.setDividerLocation(location);
        }
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerLocationListener(name));
    }

    /**
     * Load locations from disk.
     */
    private static void load() {
        // A missing key gives an empty map, so lookups for unknown panes return null.
        dividerLocations = AppUserSettings.getSettings().getMap(dividerLocationKey, Integer.class, new HashMap<String, Integer>());
    }

    /**
     * Save locations to disk.
     */
    private static void save() {
        AppUserSettings p = AppUserSettings.getSettings();
        p.setMap(dividerLocationKey, dividerLocations, Integer.class);
        try {
            p.save();
        } catch (IOException ex) {
            Logger .getLogger(DividerLocationMemorizer.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Listener of divider location change of split panes.
     */
    private static class DividerLocationListener implements PropertyChangeListener {

        /**
         * Name of managed component.
         */
        private final String sourceName;

        /**
         * Constructor of listener.
         *
         * @param sourceName Name of managed component.
         */
        public DividerLocationListener(String sourceName) {
            this.sourceName = sourceName;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Every divider move rewrites the whole settings file. A write failure is only logged.
            dividerLocations.put(sourceName, (Integer) evt.getNewValue());
            DividerLocationMemorizer.save();
        }
    }
}
