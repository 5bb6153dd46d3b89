/*
 * Keeps one embedded Derby JDBC connection and maps its tables (device types, firmware images,
 * known devices and server settings) to the shared table objects. The constructor opens or creates
 * the database, builds the schema on first use, and then brings the DEVICE rows in line with
 * DevicesList. Most public methods are synchronized on the instance, so calls through one instance
 * take turns on the shared connection. The exceptions are getDbConnection, getFirmwareById and
 * updateDeviceList. Firmware objects are all built through createFirmware, which reads the program
 * code column only when the caller asks for it. Known devices are identified by the pair of dev_id
 * and serial.
 */
package pl.bralelix.upserver.server.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.KnownDeviceState;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.upserver.shared.tables.ServerConf;

public final class FirmwareDbConnection{

    /**
     * The order of steps matters: the driver must be loaded before the URL can be resolved, the
     * tables must exist before updateDeviceList reads DEVICE, and ";create=true" makes Derby
     * create the database when it is absent.
     */
    public FirmwareDbConnection() throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        String driver = "org.apache.derby.jdbc.EmbeddedDriver";

        Class.forName(driver).newInstance();

        dbConn = DriverManager.getConnection(DatabaseConfig.getJDBCString() + ";create=true", DatabaseConfig.DB_USERNAME, DatabaseConfig.DB_PASSWORD);
        // SERVER_CONF serves as the marker of an initialized schema; if it is missing, every table
        // is created from schema.sql. The name is upper case because Derby stores unquoted
        // identifiers that way.
        if (!dbConn.getMetaData().getTables(null, null, "SERVER_CONF", null).next()) {
            createTables();
        }
        // Runs on every start, so DEVICE rows follow the current DevicesList each time a
        // connection is built.
        updateDeviceList();

    }

    /**
     * Creates the tables of a new database from schema.sql, one statement a line.
     */
    private void createTables() throws SQLException {
        // Every line read, blank ones included, is handed to execute as it stands. An IOException
        // is wrapped in an SQLException so the constructor's declared exceptions cover it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(FirmwareDbConnection.class.getResourceAsStream("schema.sql"), "UTF-8"));
                Statement stmt = dbConn.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                stmt.execute(line);
            }
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    public Connection getDbConnection() {
        return dbConn;
    }

    /**
     * The single connection used by every method; callers that take it from getDbConnection do not
     * go through the synchronized methods.
     */
    private final Connection dbConn;

    /**
     * Returns an empty array when DEVICE has no rows. Flash size is not loaded here, and a NULL
     * DEFAULT_FIRMWARE comes back from getInt as 0.
     */
    public synchronized Device[] getSupportedDevices() throws SQLException {
        String query = "select * from device order by description asc";

        ArrayList<Device> devicesList = new ArrayList<>();
        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery(query);

        while (rs.next()) {
            Device d = new Device(rs.getInt("DEV_ID"),
                    rs.getString("DESCRIPTION"), null, null);
            d.setDefaultUpdaterOn(rs.getInt("DEFAULT_UPDATER_ON"));
            d.setDefaultFirmwareId(rs.getInt("DEFAULT_FIRMWARE"));
            devicesList.add(d);
        }
        return devicesList.toArray(new Device[devicesList.size()]);
    }

    /**
     * A null device gives null, not an empty array. Program code is always loaded, and the result
     * is ordered by Firmware's own natural ordering.
     */
    public synchronized Firmware[] getDeviceFirmwares(Device dev) throws SQLException {
        if (dev == null) {
            return null;
        }

        String query = String.format("select id,romheader,gecod,flash_size,page_size from firmware where dev_id=%d", dev.getDevId());
        ArrayList<Firmware> lfrms = new ArrayList<>();
        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery(query);
        while (rs.next()) {
            lfrms.add(createFirmware(rs, true));
        }
        Collections.sort(lfrms);
        return lfrms.toArray(new Firmware[lfrms.size()]);
    }

    /**
     * Returns null when no row has this id.
     */
    public synchronized Device getDeviceById(int id) throws SQLException {

        String query = String.format("select * from device where dev_id=%d", id);
        Device d = null;
        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery(query);

        if (rs.next()) {
            d = new Device(rs.getInt("DEV_ID"),
                    rs.getString("DESCRIPTION"), null, null);
            d.setDefaultUpdaterOn(rs.getInt("DEFAULT_UPDATER_ON"));
            d.setDefaultFirmwareId(rs.getInt("DEFAULT_FIRMWARE"));
        }

        return d;
    }

    /**
     * The left join keeps known devices whose DEV_ID has no DEVICE row. For those rows DEV_ID is
     * read from DEVICE and comes back as 0, and DESCRIPTION is null.
     */
    public synchronized KnownDevice[] getKnownDevices() throws SQLException {
        String query = String.format("select id,ip_addr,last_conn, "
                + "connection_status, serial, description, flash_size, status, "
                + "last_download_start, last_update, last_update_start,"
                + " current_romheader, updater_on, DEVICE.dev_id, "
                + "PROGRESS, UPDATER_ON, DEV_NAME, DEVICE.DEFAULT_FIRMWARE from "
                + "KNOWN_DEVICES "
                + "left join DEVICE on (KNOWN_DEVICES.DEV_ID=DEVICE.DEV_ID)");

        ArrayList<KnownDevice> lkds = new ArrayList<>();
        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery(query);

        while (rs.next()) {
            Device d = new Device(
                    rs.getInt("DEV_ID"),
                    rs.getString("DESCRIPTION"),
                    rs.getInt("FLASH_SIZE"), null);

            d.setDefaultFirmwareId(rs.getInt("DEFAULT_FIRMWARE"));

            KnownDevice kd = new KnownDevice(
                    rs.getInt("ID"),
                    d,
                    rs.getString("IP_ADDR"),
                    rs.getTimestamp("LAST_CONN"),
                    rs.getBytes("SERIAL"),
                    rs.getString("DEV_NAME")
            );
            // A header that cannot be parsed is logged, and the device is still listed without a
            // current header.
            try {
                byte[] romhdr = rs.getBytes("CURRENT_ROMHEADER");
                IspHeader frh = IspHeaderFactory.getIspHeader(romhdr);
                kd.setCurrentRomheader(frh.getRawHeader());
            } catch (Exception ex) {
                Logger.getLogger(FirmwareDbConnection.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }

            kd.setLastUpdate(rs.getTimestamp("LAST_UPDATE"));
            kd.setLastUpdateStart(rs.getTimestamp("LAST_UPDATE_START"));
            kd.setStatus(rs.getInt("STATUS"));
            kd.setProgress(rs.getInt("PROGRESS"));
            kd.setConnectionStatus(rs.getString("CONNECTION_STATUS"));
            kd.setLastDownloadStart(rs.getTimestamp("LAST_DOWNLOAD_START"));
            // Any positive stored value counts as on, so the object only ever holds 0 or 1.
            if (rs.getInt("UPDATER_ON") > 0) {
                kd.setUpdaterOn(1);
            } else {
                kd.setUpdaterOn(0);
            }

            lkds.add(kd);
        }
        return lkds.toArray(new KnownDevice[lkds.size()]);
    }

    /**
     * The insert runs inside a manual transaction. Auto-commit is switched back on in both the
     * success and the failure path, because every other method relies on it. The exception is
     * rethrown after logging.
     */
    public synchronized void insertNewFirmware(Firmware firm) throws SQLException {
        dbConn.setAutoCommit(false);
        try {
            PreparedStatement pstmt = dbConn.prepareStatement(
                    "insert into FIRMWARE(dev_id, romheader,gecod,flash_size,page_size, language, version_id, version_date) values (?,?,?,?,?,?,?,?)");
            pstmt.setInt(1, firm.getDevId());
            pstmt.setBytes(2, firm.getRomheader());
            pstmt.setBytes(3, firm.getFlash());
            pstmt.setInt(4, firm.getFlashSize());
            pstmt.setInt(5, firm.getPageSize());
            pstmt.setInt(6, firm.getLanguage());
            pstmt.setString(7, firm.getVersionString());
            pstmt.setString(8, firm.getVersionDate());
            pstmt.execute();
            dbConn.commit();
            dbConn.setAutoCommit(true);

        } catch (SQLException ex) {
            Logger.getLogger(FirmwareDbConnection.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            dbConn.setAutoCommit(true);
            throw ex;
        }
    }

    /**
     * Works as an upsert. The insert is tried first, and any SQLException from it is taken to mean
     * the row already exists, so the update path runs instead. The row is then read back by dev_id
     * and serial. Returns null for rejected input, for a missing row or on any SQL failure, which
     * is logged rather than thrown.
     */
    public synchronized KnownDevice touchKnownDevice(String ip, byte[] serial, int devid, IspHeader ispHeader) {
        try {
            Device d = getDeviceById(devid);

            // A devid of 0xff is rejected in the same way as a missing device, serial, ip or
            // header.
            if (d == null || serial == null || ip == null || devid == 0xff || ispHeader == null) {
                return null; // device is unknown
            }

            PreparedStatement pstmt;
            try {

                // A new row starts with status 0 and no last update or desired firmware, and takes
                // its updater flag from the device type's DEFAULT_UPDATER_ON.
                pstmt = dbConn.prepareStatement("insert into KNOWN_DEVICES(ip_addr,serial,dev_id, last_conn,status,last_update, current_romheader,updater_on,desired_firmware_id, last_update_start ) values(?,?,?,CURRENT_TIMESTAMP,?,NULL,?,?,NULL,NULL)");
                pstmt.setString(1, ip);
                pstmt.setBytes(2, serial);
                pstmt.setInt(3, devid);
                pstmt.setInt(4, 0);
                pstmt.setBytes(5, ispHeader.getRawHeader());
                pstmt.setInt(6, d.getDefaultUpdaterOn());
                pstmt.executeUpdate();
            } catch (SQLException ex) {
                try {
                    // For an existing row only the connection time and the current header change;
                    // ip_addr and status keep their stored values.
                    pstmt = dbConn.prepareStatement("update KNOWN_DEVICES set last_conn=CURRENT_TIMESTAMP, CURRENT_ROMHEADER=? where dev_id=? and serial=?");
                    pstmt.setBytes(1, ispHeader.getRawHeader());
                    pstmt.setInt(2, devid);
                    pstmt.setBytes(3, serial);
                    pstmt.executeUpdate();
                } catch (SQLException ex1) {
                    // If the update fails, it is only logged, and the read below still runs.
                    Logger.getLogger(FirmwareDbConnection.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }

            // The filter is on DEVICE.dev_id, so only known devices whose device type exists are
            // found, despite the left join.
            pstmt = dbConn.prepareStatement("select ID,DEVICE.DEV_ID,DESCRIPTION,FLASH_SIZE,IP_ADDR,LAST_CONN, SERIAL,CURRENT_ROMHEADER,LAST_UPDATE, last_update_start, STATUS, PROGRESS,UPDATER_ON, DEV_NAME from KNOWN_DEVICES left join device on (KNOWN_DEVICES.DEV_ID=DEVICE.DEV_ID) where DEVICE.dev_id=? and serial=?");
            pstmt.setInt(1, devid);
            pstmt.setBytes(2, serial);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // The device type is loaded again so the result carries its default updater and
            // firmware settings.
            Device dev = getDeviceById(rs.getInt("DEV_ID"));

            KnownDevice kd = new KnownDevice(
                    rs.getInt("ID"),
                    dev, rs.getString("IP_ADDR"),
                    rs.getTimestamp("LAST_CONN"),
                    rs.getBytes("SERIAL"),
                    rs.getString("DEV_NAME")
            );
            try {
                byte[] romhdr = rs.getBytes("CURRENT_ROMHEADER");
                IspHeader frh = IspHeaderFactory.getIspHeader(romhdr);
                if (frh != null) {
                    kd.setCurrentRomheader(frh.getRawHeader());
                }

            } catch (Exception ex) {
                Logger.getLogger(FirmwareDbConnection.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }

            kd.setLastUpdate(rs.getTimestamp("LAST_UPDATE"));
            kd.setLastUpdateStart(rs.getTimestamp("last_update_start"));
            kd.setStatus(rs.getInt("STATUS"));
            kd.setProgress(rs.getInt("PROGRESS"));

            // Stored values are normalized to 0 or 1, as in getKnownDevices.
            if (rs.getInt("UPDATER_ON") > 0) {
                kd.setUpdaterOn(1);
            } else {
                kd.setUpdaterOn(0);
            }

            return kd;
        } catch (SQLException ex) {
            Logger.getLogger(FirmwareDbConnection.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * FLASHED also stamps last_update and FLASHING stamps last_update_start; every other state
     * writes only status and progress. The stored status is the state's getCode value.
     */
    public synchronized void updateKnownDeviceStatus(int kdid, KnownDeviceState status, int progress) throws SQLException {
        if (status == null) {
            throw new NullPointerException("Status cannot be null");
        }

        String query;
        switch (status) {
            case FLASHED:
                query = "update KNOWN_DEVICES set status=?, progress=?, last_update=CURRENT_TIMESTAMP  where id=?";
                break;
            case FLASHING:
                query = "update KNOWN_DEVICES set status=?, progress=?, last_update_start=CURRENT_TIMESTAMP  where id=?";
                break;
            default:
                query = "update KNOWN_DEVICES set status=?, progress=? where id=?";
        }

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setInt(1, status.getCode());
        pstmt.setInt(2, progress);
        pstmt.setInt(3, kdid);
        pstmt.execute();
    }

    /**
     * The column name is placed straight into the statement. For last_download_start the current
     * timestamp is written and value is ignored. For connection_status, value is bound and must be
     * a String or the cast fails. For any other name nothing follows the "=".
     */
    public synchronized void updateKnownDeviceColumn(int kdid, String column, Object value) throws SQLException {

        String query = " update KNOWN_DEVICES set " + column + "=";
        boolean bindValue = false;
        switch (column) {
            case "last_download_start":
                query += "CURRENT_TIMESTAMP";
                break;
            case "connection_status":
                query += "?";
                bindValue = true;
                break;
            default:
        }
        query += " where id=?";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        // Tracks the parameter position: id is parameter 1 when no value is bound, and parameter 2
        // after connection_status binds its value.
        int index = 1;
        if (bindValue) {
            pstmt.setString(index++, (String) value);
        }
        pstmt.setInt(index, kdid);
        pstmt.execute();
    }

    /**
     * The flag is stored as 1 or 0.
     */
    public synchronized void setUpdater(int uniqueId, boolean selected) throws SQLException {
        String query = "update KNOWN_DEVICES set UPDATER_ON=? where id=?";
        PreparedStatement pstmt = dbConn.prepareStatement(query);
        if (selected) {
            pstmt.setInt(1, 1);
        } else {
            pstmt.setInt(1, 0);
        }
        pstmt.setInt(2, uniqueId);
        pstmt.execute();
    }

    /**
     * Finds the firmware that is the device's DEFAULT_FIRMWARE. flash_size is qualified because
     * DEVICE also has a FLASH_SIZE column. The query must include gecod exactly when
     * includeProgramCode is set, because createFirmware reads it only then.
     */
    public synchronized Firmware getDefaultFirmwareForDevice(Device device, boolean includeProgramCode, int language) throws SQLException {
        if (device == null) {
            return null;
        }
        String query = "select id, romheader,";
        if (includeProgramCode) {
            query += " gecod, ";
        }
        query += "FIRMWARE.flash_size, page_size from FIRMWARE inner join device on"
                + " (firmware.dev_id=device.dev_id and firmware.id=default_firmware) where firmware.dev_id=?";

        // A language of 255 drops the language filter. Any other value adds a second parameter;
        // for example, language 2 on device 7 binds 7 and then 2.
        if (language != 255) {
            query += " and firmware.\"LANGUAGE\"=?";
        }
        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setInt(1, device.getDevId());
        if (language != 255) {
            pstmt.setInt(2, language);
        }

        ResultSet rs = pstmt.executeQuery();
        // Only the first matching row is used; null means no default is set or none matches the
        // language.
        if (!rs.next()) {
            return null;
        }
        return createFirmware(rs, includeProgramCode);
    }

    /**
     * A known device with no desired_firmware_id yields no row, and so null.
     */
    public synchronized Firmware getDesiredFirmwareForDevice(KnownDevice kd, boolean includeProgramCode) throws SQLException {
        if (kd == null) {
            return null;
        }

        String query = "select id, romheader,";
        if (includeProgramCode) {
            query += " gecod, ";
        }
        query += "flash_size, page_size from FIRMWARE where FIRMWARE.ID in "
                + "(select desired_firmware_id from known_devices where id=?)";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setInt(1, kd.getId());

        ResultSet rs = pstmt.executeQuery();
        if (!rs.next()) {
            return null;
        }
        return createFirmware(rs, includeProgramCode);
    }

    /**
     * Matches the stored ROMHEADER bytes exactly against the header's raw bytes, limited to the
     * given device type.
     */
    public synchronized Firmware getSpecifiedFirmwareForDevice(Device d, IspHeader rom, boolean includeProgramCode) throws SQLException {
        if (d == null || rom == null) {
            return null;
        }

        String query = "select id, romheader,";
        if (includeProgramCode) {
            query += " gecod, ";
        }
        query += "flash_size, page_size from FIRMWARE where FIRMWARE.ROMHEADER=? and DEV_ID=?";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setBytes(1, rom.getRawHeader());
        pstmt.setInt(2, d.getDevId());

        ResultSet rs = pstmt.executeQuery();
        if (!rs.next()) {
            return null;
        }
        return createFirmware(rs, includeProgramCode);
    }

    /**
     * A null firmware stores SQL NULL, which clears the desired firmware.
     */
    public synchronized void setDesiredFirmwareForDevice(KnownDevice kd, Firmware f) throws SQLException {
        if (kd == null) {
            return;
        }

        String query = "update KNOWN_DEVICES set DESIRED_FIRMWARE_ID=? where ID=?";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        if (f != null) {
            pstmt.setInt(1, f.getId());
        } else {
            pstmt.setNull(1, Types.INTEGER);
        }
        pstmt.setInt(2, kd.getId());
        pstmt.executeUpdate();
    }

    /**
     * A null id stores SQL NULL, which clears the device type's default firmware.
     */
    public synchronized void setDeviceDefaultFirmware(Device d, Integer id) throws SQLException {
        if (d == null) {
            return;
        }

        String query = "update DEVICE set DEFAULT_FIRMWARE=? where DEV_ID=?";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        if (id != null) {
            pstmt.setInt(1, id);
        } else {
            pstmt.setNull(1, Types.INTEGER);
        }
        pstmt.setInt(2, d.getDevId());
        pstmt.executeUpdate();
    }

    public synchronized void removeKnownDevice(KnownDevice kd) throws SQLException {
        if (kd == null) {
            return;
        }
        Statement stmt = dbConn.createStatement();
        // The id is an int, so it is concatenated directly into the delete.
        stmt.executeUpdate("delete from KNOWN_DEVICES where ID=" + kd.getId());
    }

    /**
     * Deletes by id; the firmware argument must not be null.
     */
    public synchronized void removeFirmware(Firmware firmware) throws SQLException {
        Statement stmt = dbConn.createStatement();
        stmt.executeUpdate("delete from FIRMWARE where ID=" + firmware.getId());
    }

    public synchronized void setDefaultDeviceUpdaterOn(Device d, boolean selected) throws SQLException {
        if (d == null) {
            return;
        }
        String query = "update DEVICE set DEFAULT_UPDATER_ON=? where DEV_ID=?";
        PreparedStatement pstmt = dbConn.prepareStatement(query);
        // The flag is stored as 1 or 0, the same way setUpdater stores it for single devices.
        if (selected) {
            pstmt.setInt(1, 1);
        } else {
            pstmt.setInt(1, 0);
        }
        pstmt.setInt(2, d.getDevId());
        pstmt.executeUpdate();
    }

    public synchronized void updateKnownDeviceName(KnownDevice kd, String text) throws SQLException {
        if (kd == null) {
            return;
        }
        String query = "update KNOWN_DEVICES set DEV_NAME=? where ID=?";
        PreparedStatement pstmt = dbConn.prepareStatement(query);

        pstmt.setString(1, text);
        pstmt.setInt(2, kd.getId());
        pstmt.executeUpdate();
    }

    /**
     * Only the first row is read. A ServerConf constructor failure also gives null, so callers
     * cannot tell it apart from an empty table.
     */
    public synchronized ServerConf getConfiguration() throws SQLException {
        String query = "select * from SERVER_CONF";

        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery(query);

        if (rs.next()) {
            int port = rs.getInt("LISTENPORT");
            byte[] enckey = rs.getBytes("ENCKEY");
            int ver = rs.getInt("VERSION");
            try {
                return new ServerConf(port, enckey, ver);
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Only the listen port is taken from sc. A new row is inserted with ID 1 and VERSION 999, and
     * if that insert fails it is tried again without the ID column. An existing configuration has
     * LISTENPORT updated on every row.
     */
    public synchronized void setConfiguration(ServerConf sc) throws SQLException {
        if (sc == null) {
            return;
        }
        // The insert path is also taken when a row exists but getConfiguration returned null
        // because ServerConf could not be built.
        if (getConfiguration() == null) {
            // there is no configuration in database
            try {
                String query = "insert into SERVER_CONF(ID,LISTENPORT,  VERSION) values(1,?,999)";
                PreparedStatement pstmt = dbConn.prepareStatement(query);
                pstmt.setInt(1, sc.getListenport());
                pstmt.executeUpdate();

            } catch (SQLException se) {
                // fall back to a table without an explicit ID column
                String query = "insert into SERVER_CONF(LISTENPORT, VERSION) values(?,999)";
                PreparedStatement pstmt = dbConn.prepareStatement(query);
                pstmt.setInt(1, sc.getListenport());
                pstmt.executeUpdate();
            }
        } else {
            String query = "update SERVER_CONF set LISTENPORT=?";
            PreparedStatement pstmt = dbConn.prepareStatement(query);
            pstmt.setInt(1, sc.getListenport());
            pstmt.executeUpdate();
        }
    }

    /**
     * Returns null if any argument is null. Program code is always loaded, and rows are ordered by
     * language.
     */
    public synchronized Firmware[] getFirmwaresByVersion(Device d, String version, String date) throws SQLException {
        if (d == null || version == null || date == null) {
            return null;
        }

        String query = "select id,romheader,gecod,flash_size,page_size from firmware where dev_id=? and version_id=? and version_date=? order by firmware.\"LANGUAGE\"";
        ArrayList<Firmware> lfrms = new ArrayList<>();
        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setInt(1, d.getDevId());
        pstmt.setString(2, version);
        pstmt.setString(3, date);
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            lfrms.add(createFirmware(rs, true));
        }
        return lfrms.toArray(new Firmware[lfrms.size()]);
    }

    /**
     * The single place where a Firmware is built from the current row. gecode may be null when the
     * program code was not selected.
     */
    private Firmware createFirmware(ResultSet rs, byte[] gecode) throws SQLException {
        return new Firmware(
                rs.getInt("ID"),
                rs.getBytes("ROMHEADER"),
                gecode,
                rs.getInt("FLASH_SIZE"),
                rs.getInt("PAGE_SIZE"));
    }

    /**
     * GECOD is read only when requested, so the caller's query must select it in that case or
     * getBytes fails.
     */
    private Firmware createFirmware(ResultSet rs, boolean includeProgramCode) throws SQLException {

        if (includeProgramCode) {
            return createFirmware(rs, rs.getBytes("GECOD"));
        } else {
            return createFirmware(rs, null);
        }
    }

    /**
     * Not synchronized, unlike the other lookups. Always loads the program code, and returns null
     * for an unknown id.
     */
    public Firmware getFirmwareById(int id) throws SQLException {
        String query = "select id, romheader,";
        query += " gecod, ";
        query += "flash_size, page_size from FIRMWARE where ID=?";

        PreparedStatement pstmt = dbConn.prepareStatement(query);
        pstmt.setInt(1, id);

        ResultSet rs = pstmt.executeQuery();
        if (!rs.next()) {
            return null;
        }
        return createFirmware(rs, true);
    }

    /**
     * Builds a map from dev id to stored device, then queues an INSERT for each DevicesList entry
     * not yet stored and an UPDATE of description and flash size for the rest. All statements run
     * in one batch at the end. DEVICE rows missing from DevicesList are left untouched.
     */
    public void updateDeviceList() throws SQLException {
        Device[] devs = getSupportedDevices();

        HashMap<Integer, Device> storedDevices = new HashMap<>();
        for (Device d : devs) {
            storedDevices.put(d.getDevId(), d);
        }
        Iterator<Map.Entry<Integer, DevicesList.DeviceDescription>> iterator = DevicesList.currentDeviceList().getDevices().entrySet().iterator();
        
        try (Statement stmt = dbConn.createStatement()) {
            while (iterator.hasNext()) {
                Map.Entry<Integer, DevicesList.DeviceDescription> next = iterator.next();
                DevicesList.DeviceDescription desc = next.getValue();
                Device device = storedDevices.get(desc.getId());
                if (device == null) {
                // In MessageFormat, '' yields one quote, so the description ends up inside SQL
                // quotes. The pattern # prints numbers without grouping, so 12345 becomes 12345,
                // not 12,345. New device types start with DEFAULT_UPDATER_ON set to 1.
                String sql = MessageFormat.format("INSERT INTO DEVICE(DEV_ID,DESCRIPTION,FLASH_SIZE,DEFAULT_UPDATER_ON) VALUES({0,number,#},''{1}'',{2,number,#},{3})",               
                                    desc.getId(), desc.getDescription(), desc.getFlashSize(), 1);
                
                    stmt.addBatch(sql);
                    Logger.getLogger(DevicesList.class.getName()).log(Level.INFO, "Add support for device:{0}", desc.getDescription());
                } else {
                    String sql = MessageFormat.format("UPDATE DEVICE SET DESCRIPTION=''{0}'', FLASH_SIZE={1,number,#} WHERE DEV_ID={2,number,#}", desc.getDescription(), desc.getFlashSize(), device.getDevId());
                    stmt.addBatch(sql);
                    Logger.getLogger(DevicesList.class.getName()).log(Level.INFO, "Update device:{0}", desc.getDescription());
                }                
            }
            // Nothing is written until this call, which runs every queued insert and update
            // together.
            stmt.executeBatch();
        }
        
    }
}
