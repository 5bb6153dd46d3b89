/*
 * Exercises the administration calls over RMI. These cover renaming, switching off and removing
 * known devices, the firmware catalogue, a device type's default firmware and a device's desired
 * firmware, and the default updater setting for newly seen devices. It also restarts the server on
 * another port. Devices become known only by identifying over a socket in seeDevice. Serials and
 * versions come from TestServer.unique, so rows kept from earlier runs do not match. All tests
 * share the one server and its database, so settings changed here are put back in finally.
 */
package pl.bralelix.upserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.rmi.registry.LocateRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.client.RemoteDbConnection;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.ServerControllInterface;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.upserver.shared.tables.ServerConf;

/** The remote administration as the admin client calls it, through {@link RemoteDbConnection}. */
public class RemoteAdministrationTest {

    /**
     * Device id of the GSM-4 type, which AdminTest shows as "GSM-4 LEON-G100".
     */
    private static final int GSM_4 = 30;
    private static OnlineUpdateDbRMIServer db;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        db = new RemoteDbConnection().getRemDbConn();
    }

    /**
     * Opens a socket, identifies with the serial and closes it, then looks the device up by that
     * serial; this returns null if the server did not list it.
     */
    private static KnownDevice seeDevice(String serial) throws Exception {
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            TestServer.identify(socket, 0, TestServer.header(GSM_4, 1, "100001", "20250101"), serial);
        }
        return TestServer.knownDevice(serial);
    }

    @Test
    public void knownDevicesAreRenamedSwitchedAndRemoved() throws Exception {
        KnownDevice kd = seeDevice("K" + TestServer.unique());

        db.updateKnownDeviceName(kd, "Shop on the corner");
        // Switching the updater off reads back as 0.
        db.setUpdater(kd, false);
        KnownDevice changed = TestServer.knownDevice(kd.getName());
        assertEquals("Shop on the corner", changed.getDevName());
        assertEquals(0, (int) changed.getUpdaterOn());

        db.removeKnownDevice(kd);
        assertNull(TestServer.knownDevice(kd.getName()));
    }

    @Test
    public void theFirmwareCatalogue() throws Exception {
        Firmware stored = TestServer.insert(TestServer.firmware(GSM_4, 1, TestServer.unique(), 600));

        boolean listed = false;
        for (Firmware f : db.getDeviceFirmwares(db.getDeviceById(GSM_4))) {
            // Checks the whole list, since it also holds firmwares from other tests and runs.
            listed |= f.getId() == stored.getId();
        }
        assertTrue(listed);
        Firmware byId = db.getFirmware(stored.getId());
        assertArrayEquals(stored.getRomheader(), byId.getRomheader());
        // The stored flash comes back longer than the 600-byte image, so the headers are compared
        // rather than the images.
        assertEquals(768, byId.getFlash().length);

        db.removeFirmware(stored);
        assertNull(db.getFirmware(stored.getId()));
        // After removal the firmware is gone both by id and by version lookup.
        assertEquals(0, db.getFirmwaresByVersion(db.getDeviceById(GSM_4), stored.getVersionString(), stored.getDateString()).length);
    }

    @Test
    public void desiredAndDefaultFirmwareAndDefaultUpdates() throws Exception {
        Device gsm4 = db.getDeviceById(GSM_4);
        Firmware byDefault = TestServer.insert(TestServer.firmware(GSM_4, 1, TestServer.unique(), 300));
        Firmware desired = TestServer.insert(TestServer.firmware(GSM_4, 1, TestServer.unique(), 300));
        KnownDevice kd = seeDevice("A" + TestServer.unique());

        db.setDeviceDefaultFirmware(gsm4, byDefault.getId());
        // A default set on the device type is what a known device of that type gets.
        assertEquals(byDefault.getId(), db.getDeviceDefaultFirmware(kd).getId());
        db.setDeviceDesiredFirmware(kd, desired);
        assertEquals(desired.getId(), db.getDeviceDesiredFirmware(kd).getId());
        // Passing null clears the desired firmware.
        db.setDeviceDesiredFirmware(kd, null);
        assertNull(db.getDeviceDesiredFirmware(kd));

        // The type's default applies only to devices seen afterwards; finally turns it back on so
        // that devices seen later start with the updater on.
        db.setDefaultDeviceUpdaterOn(gsm4, false);
        try {
            assertEquals(0, (int) seeDevice("B" + TestServer.unique()).getUpdaterOn());
        } finally {
            db.setDefaultDeviceUpdaterOn(gsm4, true);
        }
        assertEquals(1, (int) seeDevice("C" + TestServer.unique()).getUpdaterOn());
    }

    @Test
    public void aRestartListensOnTheConfiguredPort() throws Exception {
        // The control interface is looked up in the RMI registry on localhost, port 7997, under
        // "OnlineUpdateServerControl".
        ServerControllInterface control = (ServerControllInterface) LocateRegistry.getRegistry("localhost", 7997).lookup("OnlineUpdateServerControl");
        ServerConf found = db.getConfiguration();
        db.setConfiguration(new ServerConf(44013, null, 0));
        try {
            assertEquals(44013, db.getConfiguration().getListenport());
            control.restartServer();
            // Waits until a socket to 44013 opens, which shows the restart picked up the new port.
            TestServer.waitForPort(44013);
        } finally {
            // Restores the old configuration and waits for its port, since later tests reach the
            // server through TestServer.listenPort.
            db.setConfiguration(found);
            control.restartServer();
            TestServer.waitForPort(found.getListenport());
        }
    }
}
