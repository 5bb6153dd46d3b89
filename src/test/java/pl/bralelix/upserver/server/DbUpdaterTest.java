package pl.bralelix.upserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** The schema update, on a database of its own, with the (empty) update scripts of src/test/resources. */
public class DbUpdaterTest {

    @Test
    public void aFailedStepStopsTheUpdateAndKeepsTheVersion() throws Exception {
        // An in-memory Derby database of its own, separate from the server's.
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:updates;create=true");
        Statement stmt = conn.createStatement();
        stmt.execute("CREATE TABLE SERVER_CONF (VERSION INT)");
        stmt.execute("INSERT INTO SERVER_CONF (VERSION) VALUES (104)");
        try {
            // step 105 fails: its supplement updates a DEVICE table that this database lacks
            new DbUpdater(104, conn).update();
            fail("the failed step was not reported");
        } catch (SQLException expected) {
        }
        // The version stays 104 because the failed step is not recorded.
        ResultSet rs = stmt.executeQuery("SELECT VERSION FROM SERVER_CONF");
        rs.next();
        assertEquals(104, rs.getInt(1));
    }
}
