package pl.bralelix.upserver.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.Test;

import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Device;

public class AddFirmwaresDialogTest {

    /**
     * Walks the tree depth-first in component order, appending matches to found; the test relies
     * on the panels coming out in the order of the files.
     */
    private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                find((Container) c, type, found);
            }
        }
        return found;
    }

    /**
     * Every label's text is followed by "|", so one contains check can match neighbouring labels,
     * for example "English (new)|GSM LT-1 LEON-G100|".
     */
    private static String texts(Container panel) {
        String texts = "";
        for (JLabel label : find(panel, JLabel.class, new ArrayList<JLabel>())) {
            texts += label.getText() + "|";
        }
        return texts;
    }

    @Test
    public void theNewFirmwareOfSeveralFilesIsAdded() throws Exception {
        OnlineUpdateDbRMIServer db = TestServer.start();
        String version = TestServer.unique();
        String known = TestServer.unique();
        // Stored beforehand with device 29, language 1, the version known and size 500, matching
        // the arguments later used for added.bin, whose panel must then say "(already added)".
        TestServer.insert(TestServer.firmware(29, 1, known, 500));
        File[] files = {TestServer.file("new.bin"), TestServer.file("added.bin"), TestServer.file("unknown.bin"), TestServer.file("junk.bin"), TestServer.file("short.bin")};
        TestServer.device("firmware", files[0].getPath(), "29", "1", version, "20261201", "2000");
        TestServer.device("firmware", files[1].getPath(), "29", "1", known, "20261201", "500");
        // Device id 77, which the panel reports as "Unknown device (77)".
        TestServer.device("firmware", files[2].getPath(), "77", "1", version, "20261201", "500");
        try (FileOutputStream out = new FileOutputStream(files[3])) {
            out.write(new byte[300]);
        }
        // Both zero-filled files, of 300 and 30 bytes, must be reported as "Wrong file format".
        try (FileOutputStream out = new FileOutputStream(files[4])) {
            out.write(new byte[30]);
        }

        AddFirmwaresDialog dialog = new AddFirmwaresDialog(null, false, files, db);

        List<NewFirmwarePanel> panels = find(dialog.getContentPane(), NewFirmwarePanel.class, new ArrayList<NewFirmwarePanel>());
        assertTrue(panels.get(0).isSelected());
        assertTrue(texts(panels.get(0)), texts(panels.get(0)).contains("English (new)|GSM LT-1 LEON-G100|"));
        // The firmware that is already stored cannot be selected, so Add skips it.
        assertFalse(panels.get(1).isSelectionEnabled());
        assertTrue(texts(panels.get(1)), texts(panels.get(1)).contains("(already added)"));
        assertTrue(texts(panels.get(2)), texts(panels.get(2)).contains("Unknown device (77)"));
        assertTrue(texts(panels.get(3)), texts(panels.get(3)).contains("Wrong file format"));
        assertTrue(texts(panels.get(4)), texts(panels.get(4)).contains("Wrong file format"));

        // Started before the click, so any other dialog that Add shows is closed and the click can
        // return.
        new Thread(() -> dismissMessageBox(dialog)).start();
        for (JButton button : find(dialog.getContentPane(), JButton.class, new ArrayList<JButton>())) {
            if (button.getText().equals("Add")) {
                button.doClick();
            }
        }
        assertEquals(1, dialog.getAddedFirmwares().size());
        Device gsm = db.getDeviceById(29);
        // The new firmware is stored exactly once under its version and the date 2026-12-01.
        assertEquals(1, db.getFirmwaresByVersion(gsm, panels.get(0).getFirmware().getVersionString(), "2026-12-01").length);
    }

    /**
     * Polls for up to 10 s (200 × 50 ms), closes the first showing JDialog other than the dialog
     * under test, and stops on interrupt.
     */
    private static void dismissMessageBox(JDialog dialog) {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w != dialog && w.isShowing()) {
                    w.dispose();
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
