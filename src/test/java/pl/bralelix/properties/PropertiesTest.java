/*
 * Tests the properties package against real files: the application folders, typed user settings
 * written to user.settings in the config folder and read back, defaults for missing or bad values,
 * window and split-pane placement carried to the next window, the language choice with its combo
 * box, and the recent-items list. initFolders runs AppFolders.init once for the whole class, and
 * the other tests reach the folders only through AppFolders.getInstance. The typed-settings and
 * window tests share the one AppUserSettings.getSettings object and its file. savedFile and
 * savedWindow check what reached the disk, not what is held in memory.
 */
package pl.bralelix.properties;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesTest {

    /**
     * Runs once before any test; foldersOfThisSystemAreInitialisedOnce expects a second init to
     * throw IllegalStateException, so this must be the only other call.
     */
    @BeforeClass
    public static void initFolders() {
        AppFolders.init("UpServ");
    }

    /**
     * Loads a fresh CustomProperties from the file, so an assert fails if a value was only set and
     * never saved; an unreadable or absent file ends in an IOException.
     */
    private static CustomProperties savedFile() throws Exception {
        CustomProperties saved = new CustomProperties();
        try (FileInputStream in = new FileInputStream(new File(AppFolders.getInstance().getConfigFolder(), "user.settings"))) {
            saved.load(in);
        }
        return saved;
    }

    /** The saved windows' sizes and places, once they hold all the parts or after 10 s. */
    private static String savedWindow(String... parts) throws Exception {
        // With no parts, allMatch on the empty stream is true at once, so nothing is read and ""
        // comes back.
        String saved = "";
        // Stops as soon as every part is found; 200 tries of 50 ms give the 10 s bound.
        for (int i = 0; i < 200 && !Arrays.stream(parts).allMatch(saved::contains); i++) {
            Thread.sleep(50);
            try {
                CustomProperties file = savedFile();
                // Size and location are joined so that one contains check can look for an entry of
                // either kind.
                saved = file.getProperty("windows.size") + file.getProperty("windows.location");
            } catch (IOException ex) {
                // not saved yet
            }
        }
        return saved;
    }

    /**
     * Passes only if the last call throws; the asserts before it hold only on a Unix-like system
     * that is not Windows, with app data in ~/.bralelix/UpServ and configuration in /etc/upserv.
     */
    @Test(expected = IllegalStateException.class)
    public void foldersOfThisSystemAreInitialisedOnce() {
        assertTrue(Utilities.isUnix());
        assertFalse(Utilities.isWindows());
        assertEquals(new File(System.getProperty("user.home"), ".bralelix/UpServ"), AppFolders.getInstance().getAppDataFolder());
        assertEquals(new File("/etc/upserv"), AppFolders.getInstance().getConfigFolder());
        AppFolders.init("UpServ");
    }

    @Test
    public void typedSettingsAreSavedAndReloaded() throws Exception {
        AppUserSettings settings = AppUserSettings.getSettings();
        settings.setInt("test.int", 7);
        settings.setBoolean("test.boolean", true);
        // A tag with script and region checks that more than the language survives the file.
        settings.setLocale("test.locale", Locale.forLanguageTag("sr-Latn-RS"));
        settings.setArray("test.strings", asList("a", "b"), String.class);
        settings.setArray("test.integers", asList(1, 2), Integer.class);
        settings.setMap("test.points", Collections.singletonMap("p", new Point(1, 2)), Point.class);
        settings.setMap("test.dimensions", Collections.singletonMap("d", new Dimension(3, 4)), Dimension.class);
        settings.setMap("test.colors", Collections.singletonMap("c", Color.ORANGE), Color.class);
        // Writes the file; everything asserted afterwards comes from savedFile, so each type must
        // round-trip through its text form.
        settings.save();

        CustomProperties saved = savedFile();
        assertEquals(7, (int) saved.getInt("test.int"));
        assertTrue(saved.getBoolean("test.boolean"));
        assertEquals(Locale.forLanguageTag("sr-Latn-RS"), saved.getLocale("test.locale"));
        assertEquals(asList("a", "b"), saved.getArray("test.strings", String.class));
        assertEquals(asList(1, 2), saved.getArray("test.integers", Integer.class));
        assertEquals(new Point(1, 2), saved.getMap("test.points", Point.class).get("p"));
        assertEquals(new Dimension(3, 4), saved.getMap("test.dimensions", Dimension.class).get("d"));
        assertEquals(Color.ORANGE, saved.getMap("test.colors", Color.class).get("c"));
    }

    @Test
    public void missingEmptyOrBadValuesGiveTheDefaultOrNull() {
        CustomProperties p = new CustomProperties();
        Map<String, Point> none = new HashMap<>();
        // An absent key gives the default, here 5.
        assertEquals(5, (int) p.getInt("missing", 5));
        assertEquals(true, p.getBoolean("missing", true));
        assertNull(p.getLocale("missing"));
        assertEquals(asList("x"), p.getArray("missing", String.class, asList("x")));
        // An empty string is present but blank; getMap treats it like a missing key and returns
        // the default map.
        p.setProperty("windows.location", "");
        assertEquals(none, p.getMap("windows.location", Point.class, none));
        p.setProperty("bad", "seven");
        // A present but unparsable value gives null rather than the default 5, unlike a missing
        // key.
        assertNull(p.getInt("bad", 5));
        // A point needs two numbers; one alone converts to null.
        assertNull(CsvReader.convertToPoint("1"));
    }

    @Test
    public void windowAndDividerPlacesAreRestoredForTheNextWindow() throws Exception {
        // The saved window keys are removed and saved first, so savedWindow cannot find entries
        // left by an earlier run.
        AppUserSettings.getSettings().remove("windows.size");
        AppUserSettings.getSettings().remove("windows.location");
        AppUserSettings.getSettings().save();
        JFrame frame = new JFrame();
        WindowMemorizer.install(frame, "test.window");
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        savedWindow("[test.window]"); // moved before its first showing is handled, the frame stays where it was shown
        SwingUtilities.invokeAndWait(() -> frame.setBounds(40, 50, 300, 200));
        // Waits until both the size entry 300;200 and the location entry 40;50 for "test.window"
        // are in the file.
        String saved = savedWindow("{[test.window]300;200;}", "{[test.window]40;50;}");
        JSplitPane split = new JSplitPane();
        DividerLocationMemorizer.install(split, "test.split");
        // Set before the frame is disposed; a new split pane under the same name must later start
        // at 120.
        split.setDividerLocation(120);
        SwingUtilities.invokeAndWait(() -> frame.dispose());

        // The saved text is the failure message, so a failed run shows what was written.
        assertTrue(saved, saved.contains("{[test.window]300;200;}") && saved.contains("{[test.window]40;50;}"));
        JFrame next = new JFrame();
        WindowMemorizer.install(next, "test.window");
        // A new frame under the same name takes the remembered size as its preferred size and the
        // remembered place as its location.
        assertEquals(new Dimension(300, 200), next.getPreferredSize());
        assertEquals(new Point(40, 50), next.getLocation());
        JSplitPane nextSplit = new JSplitPane();
        DividerLocationMemorizer.install(nextSplit, "test.split");
        assertEquals(120, nextSplit.getDividerLocation());
    }

    @Test
    public void theChosenLanguageIsSavedAndLoadedWhenSupported() {
        // loadLanguageVersion changes the JVM-wide default locale, so the old one is kept and put
        // back in finally.
        Locale before = Locale.getDefault();
        LanguageSettings languages = new LanguageSettings();
        // The repeated English is dropped while the order of first appearance is kept.
        languages.addSupported(asList(Locale.ENGLISH, new Locale("pl"), Locale.ENGLISH));
        assertEquals(asList(Locale.ENGLISH, new Locale("pl")), languages.getSupportedLanguages());
        try {
            // German is not among the supported languages, so loading it leaves the default locale
            // as it was.
            languages.saveLanguageVersion(Locale.GERMAN);
            languages.loadLanguageVersion();
            assertEquals(before, Locale.getDefault());
            languages.saveLanguageVersion(new Locale("pl"));
            languages.loadLanguageVersion();
            assertEquals(new Locale("pl"), Locale.getDefault());
        } finally {
            Locale.setDefault(before);
        }

        // A combo box with no languages must still paint without throwing.
        LanguageComboBox empty = new LanguageSettings().getLanguageComboBox();
        empty.setSize(100, 20);
        empty.paint(new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB).getGraphics());
        LanguageComboBox box = languages.getLanguageComboBox();
        // Two items: one for each supported language, the duplicate already gone.
        assertEquals(2, box.getItemCount());
        box.setSelected(new Locale("pl"));
        assertEquals(new Locale("pl"), ((LanguageComboBox.LanguageItem) box.getSelectedItem()).getLocale());
        LanguageComboBoxBeanInfo info = new LanguageComboBoxBeanInfo();
        assertEquals(LanguageComboBox.class, info.getBeanDescriptor().getBeanClass());
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
        assertNotNull(info.getIcon(BeanInfo.ICON_MONO_16x16));
    }

    @Test
    public void recentItemsAreNewestFirstWithoutRepeatsAndKept() {
        RecentItems recent = new RecentItems("test.recent");
        // Clears entries left under "test.recent" by earlier runs.
        recent.clear();
        for (int i = 0; i < 12; i++) {
            recent.add("item" + i);
        }
        // Twelve adds leave the ten newest, item11 down to item2; adding item5 again moves it to
        // the front instead of listing it twice, so the list is item5, item11 to item6, then item4
        // to item2.
        recent.add("item5");

        String[] expected = {"item5", "item11", "item10", "item9", "item8", "item7", "item6", "item4", "item3", "item2"};
        assertArrayEquals(expected, recent.toArray());
        // A new instance under the same key loads the same list, so the adds and the clear were
        // stored.
        RecentItems nextRun = new RecentItems("test.recent");
        nextRun.load();
        assertArrayEquals(expected, nextRun.toArray());
    }
}
