package pl.bralelix.properties;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Memorizes size and location of registered windows.
 * 
 * <p>
 * This class provides static methods used to register windows using following
 * methods:
 * <ul>
 * <li>{@link #install(Window)}.</li>
 * <li>{@link #install(Window, String)}.</li>
 * <li>{@link #install(Window, String, Dimension)}.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * On each resize and move registered windows are memorized. Next time it is
 * displayed it is using memorized settings.
 * </p>
 * <p>
 * Memorizer stores all windows extensively so in case of duplicated names it is
 * important to declare different ones.
 */
public class WindowMemorizer {

	/** Key used to store windows dimensions */
	private static final String windowSizeKey = "windows.size";

	/** Key used to store windows locations */
	private static final String windowLocationKey = "windows.location";

	/** Mapped windows dimensions */
	private static Map<String, Dimension> windowSizes = 
                null;

	/** Mapped windows locations */
	private static Map<String, Point> windowLocations = 
                null;

	
	/**
	 * Set up a specified window.
	 * 
	 * @param window
	 *            Window to set up.
	 */
	public static void install(Window window) {
		install(window, window.getName());
	}

	
	/**
	 * Set up a specified window with a name you specify.
	 * 
	 * @param window
	 *            Window to set up.
	 * @param name
	 *            Name to use as alias.
	 */
	public static void install(Window window, String name) {
		install(window, name, null);
	}

	
	/**
	 * Set up a specified window with a name you specify. It installs a default size.
	 * 
	 * @param window
	 *            Window to set up.
	 * @param name
	 *            Name to use as alias.
	 * @param defaultSize
	 *            Default size to be used if none for the window is memorized.
	 */
	public static void install(Window window, String name, Dimension defaultSize) {
		
		// The maps load once, on the first install, and every window then shares them.
		if (windowSizes == null) {
			load();
		}

		// The name is the map key. Windows with the same name, including null names from getName,
		// read and overwrite one shared entry.
		Dimension dimension = windowSizes.get(name);
		if (dimension != null) {
			// A memorized size wins over defaultSize. Only the preferred size is set, so it takes
			// effect when the window is packed or laid out.
			window.setPreferredSize(dimension);
                } else 
                    if (defaultSize != null) {
			window.setPreferredSize(defaultSize);
		}
                
		Point location = windowLocations.get(name);
		if (location != null) {
                    window.setLocation(location);
		}else{
                    // With no memorized location, the window goes to the top-left screen corner.
                    window.setLocation(0, 0);
                }
                
		window.addComponentListener(new WindowListener(name));
	}

	
	
	/**
	 * Loads saved memorized windows dimensions and locations.
	 */
	private static void load() {

                // Empty maps are passed as defaults for when nothing is stored yet.
                windowSizes     = AppUserSettings.getSettings().getMap(windowSizeKey, Dimension.class, new HashMap<String, Dimension>());
                windowLocations = AppUserSettings.getSettings().getMap(windowLocationKey, Point.class, new HashMap<String, Point>());
                
	}

	/**
	 * Stores memorized windows dimensions and locations.
	 */
	private static void save() {
            AppUserSettings settings = AppUserSettings.getSettings();
            settings.setMap(windowSizeKey,     windowSizes,     Dimension.class);
            settings.setMap(windowLocationKey, windowLocations, Point.class);
	
            try {
                settings.save();
            } catch (IOException ex) {
                // On failure, the values remain only in memory and are retried with the next save.
                Logger.getLogger(WindowMemorizer.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
	}

	private static class WindowListener implements ComponentListener {

		private final String sourceName;

		public WindowListener(String name) {
			sourceName = name;
		}


		@Override
		public void componentResized(ComponentEvent e) {
			// Every resize or move rewrites the whole settings store, so dragging triggers many
			// saves.
			windowSizes.put(sourceName, e.getComponent().getSize());
			save();
		}
		
		@Override
		public void componentMoved(ComponentEvent e) {
			windowLocations.put(sourceName, e.getComponent().getLocation());
			save();
		}
		
		@Override
		public void componentShown(ComponentEvent e) { }
		
		@Override
		public void componentHidden(ComponentEvent e) { }
		
	} // !class WindowListener
}
