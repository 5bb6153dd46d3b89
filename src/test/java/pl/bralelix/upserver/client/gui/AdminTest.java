/*
 * Checks that the Admin window lists every known device of the test server, one row each. A device
 * that has just identified itself must show its type, firmware version and date, state and
 * connection status. The device identifies over a raw socket before the window is built, so it is
 * already known. CustomLocalizator.init runs first.
 */
package pl.bralelix.upserver.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import pl.bralelix.beans.controls.Led;
import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.shared.ConnectionStatus;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;

public class AdminTest {

    @Test
    public void theWindowShowsTheKnownDevicesOfTheServer() throws Exception {
        OnlineUpdateDbRMIServer db = TestServer.start();
        String serial = "W" + TestServer.unique();
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            TestServer.identify(socket, 0, TestServer.header(30, 1, "100001", "20250101"), serial);
        }
        CustomLocalizator.init();

        Admin admin = new Admin(db);

        // The table is the view of the scroll pane that is the first child of the content pane.
        JTable table = (JTable) ((JScrollPane) admin.getContentPane().getComponent(0)).getViewport().getView();
        assertEquals(db.getKnownDevices().length, table.getRowCount());
        int row = 0;
        while (!serial.equals(table.getValueAt(row, 2))) {
            row++;
        }
        assertEquals("GSM-4 LEON-G100", table.getValueAt(row, 1));
        // Version "100001" is shown as "1.00.001" and the date "20250101" as "2025-01-01".
        assertEquals("1.00.001 2025-01-01", table.getValueAt(row, 3));
        assertEquals("Identifying", table.getValueAt(row, 4));
        assertEquals(true, table.getValueAt(row, 8));
        assertEquals(ConnectionStatus.DIS, table.getValueAt(row, 9));
        // The status column is drawn by a Led renderer.
        assertTrue(table.prepareRenderer(table.getCellRenderer(row, 9), row, 9) instanceof Led);
    }
}
