/*
 * Brings the database from its stored version up to TARGET_DB_VERSION one step at a time. For each
 * version it runs that version's SQL resource and then writes the version number to SERVER_CONF.
 * Each step runs in its own transaction, so a failing step is rolled back and logged, and the
 * steps after it are not run.
 */
package pl.bralelix.upserver.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.upserver.server.db.DevicesList;

public class DbUpdater {
    private static final int TARGET_DB_VERSION = 106;
    static final private String UPDATE_VERSION_SQL = "UPDATE SERVER_CONF SET VERSION={0}";
    private final int currentDbVersion;
    private final Connection dbConnection;

    public DbUpdater(int currentDbVersion, Connection dbConnection) {
        this.currentDbVersion = currentDbVersion;
        this.dbConnection = dbConnection;
    }

    public void update() throws IOException, SQLException {
        // Starting from 103, this applies update104, update105 and update106 in that order; at or
        // above the target nothing runs.
        for (int i = currentDbVersion; i < TARGET_DB_VERSION; i++) {
            try {
                applyUpdate(i + 1);
                Logger.getLogger(DbUpdater.class.getName()).log(Level.INFO, MessageFormat.format("Database updated from version {0} to version {1}", i, i + 1));
            } catch(IOException | SQLException ex) {
                Logger.getLogger(DbUpdater.class.getName()).log(Level.SEVERE, MessageFormat.format("Error during update database from version {0} to version {1}", i, i + 1), ex);
                throw ex;
            }
        }
    }

    private void applyUpdate(int version) throws IOException, SQLException {
        // The script is executed one line at a time, so each line must hold exactly one complete
        // statement.
        InputStream in = ServerMain.class.getResourceAsStream("/pl/bralelix/upserver/server/db/updates/update" + version + ".sql");

        dbConnection.setAutoCommit(false);
        // The savepoint is set after auto-commit is turned off, so the script and the version
        // write can be undone together.
        Savepoint savePoint = dbConnection.setSavepoint("DB" + (version - 1));
        try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(in))) {
            // Version 105 runs its supplementary step before the script's own lines.
            switch (version){
                case 105:
                    update105Suplement();
                    break;
            }
            String line = null;
            PreparedStatement pstmt = null;

            while ((line = lineReader.readLine()) != null) {
                pstmt = dbConnection.prepareStatement(line);
                pstmt.execute();
                pstmt.close();
            }

            pstmt = dbConnection.prepareStatement(MessageFormat.format(UPDATE_VERSION_SQL, version));
            pstmt.execute();
            pstmt.close();

            dbConnection.commit();
            dbConnection.setAutoCommit(true);
        } catch(SQLException ex) {
            // An SQL error rolls back to the savepoint and restores auto-commit before it is
            // rethrown, so update stops at this version.
            dbConnection.rollback(savePoint);
            dbConnection.setAutoCommit(true);
            throw ex;
        }
    }

    private void update105Suplement() throws SQLException {
        // For each listed device, sets DEFAULT_FIRMWARE to the id of the first firmware of that
        // device whose VERSION_ID and VERSION_DATE match DEFAULT_FIRMWARE_NUM and
        // DEFAULT_FIRMWARE_DATE; {0,number,#} prints the id without grouping, so 1234 rather than
        // 1,234.
        String query = "UPDATE DEVICE SET DEFAULT_FIRMWARE=(SELECT FIRMWARE.ID FROM DEVICE INNER JOIN FIRMWARE ON DEVICE.DEV_ID = FIRMWARE.DEV_ID WHERE DEVICE.DEV_ID={0,number,#} AND  DEFAULT_FIRMWARE_NUM = VERSION_ID AND DEFAULT_FIRMWARE_DATE = VERSION_DATE FETCH FIRST 1 ROWS ONLY) WHERE DEV_ID={0,number,#}";
        for (Integer devId : DevicesList.currentDeviceList().getDevices().keySet()) {
            PreparedStatement pstmt = dbConnection.prepareStatement(MessageFormat.format(query, devId));
            pstmt.execute();
            pstmt.close();
        }
    }

}
