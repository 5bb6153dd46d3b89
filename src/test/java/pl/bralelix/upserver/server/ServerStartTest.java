/*
 * Starts the server with "-logon" and checks what it reports over RMI: its version and date, and
 * supported devices whose ids match DevicesList.currentDeviceList. It also checks that
 * soulogger.txt in the app data folder records the socket creation.
 */
package pl.bralelix.upserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import pl.bralelix.properties.AppFolders;
import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.server.db.DevicesList;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Device;

public class ServerStartTest {

    @Test
    public void mainOpensTheDatabaseServesRmiAndLogsIntoTheAppDataFolder() throws Exception {
        OnlineUpdateDbRMIServer db = TestServer.start("-logon");

        assertEquals("1.06.000", db.getServerVersion());
        assertEquals("2026-12-10", db.getServerVersionDate());
        Set<Integer> ids = new HashSet<>();
        for (Device d : db.getSupportedDevices()) {
            ids.add(d.getDevId());
        }
        // Compares sets of ids, so order and repeats do not matter, only the same ids on both
        // sides.
        assertEquals(DevicesList.currentDeviceList().getDevices().keySet(), ids);

        File log = new File(AppFolders.getInstance().getAppDataFolder(), "soulogger.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Create socket...OK"));
    }
}
