/*
 * Lazily creates one FirmwareDbConnection in a static field and hands that same instance to every
 * later caller.
 */
package pl.bralelix.upserver.server.db;

import java.sql.SQLException;

public class FirmwareDbFactory {

    static FirmwareDbConnection dbConn = null;

    public static FirmwareDbConnection getFirmwaredbConn() throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (dbConn == null) {
            dbConn = new FirmwareDbConnection();
        }
        return dbConn;
    }

}
