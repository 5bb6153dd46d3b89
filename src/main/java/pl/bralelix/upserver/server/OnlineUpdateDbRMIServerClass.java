/*
 * Exported over RMI on the loopback interface. Each remote call is passed to one database
 * connection taken from FirmwareDbFactory when the object is built, so SQL errors reach the remote
 * caller as thrown exceptions. The version queries read ApplicationData instead of the database.
 * getTestValue touches neither.
 */
package pl.bralelix.upserver.server;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

import pl.bralelix.upserver.server.db.FirmwareDbConnection;
import pl.bralelix.upserver.server.db.FirmwareDbFactory;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.upserver.shared.tables.ServerConf;

public class OnlineUpdateDbRMIServerClass extends UnicastRemoteObject implements OnlineUpdateDbRMIServer {

    /**
     * Every method below uses this one connection. RMI may run calls from different clients on
     * different threads, and all of them share it.
     */
    private final FirmwareDbConnection dbConn;

    public OnlineUpdateDbRMIServerClass() throws SQLException, RemoteException, AlreadyBoundException, MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Port 0 exports on any free port. The null client factory uses the default sockets.
        // LOCAL_ONLY binds the listening socket to the loopback address, so it accepts connections
        // from this machine only.
        super(0, null, ServerMain.LOCAL_ONLY);
        dbConn = FirmwareDbFactory.getFirmwaredbConn();
    }

    @Override
    public KnownDevice[] getKnownDevices() throws SQLException, RemoteException {
        return dbConn.getKnownDevices();
    }

    @Override
    public int getTestValue() {
        // Fixed constant; no database access takes place.
        return 385;
    }

    @Override
    public Device getDeviceById(int id) throws SQLException, RemoteException {
        return dbConn.getDeviceById(id);
    }

    @Override
    public Firmware[] getDeviceFirmwares(Device dev) throws SQLException, RemoteException {
        return dbConn.getDeviceFirmwares(dev);
    }

    @Override
    public void insertNewFirmware(Firmware firm) throws SQLException, RemoteException {
        dbConn.insertNewFirmware(firm);
    }

    @Override
    public Device[] getSupportedDevices() throws SQLException, RemoteException {
        return dbConn.getSupportedDevices();
    }

    @Override
    public void setUpdater(KnownDevice kd, boolean selected) throws SQLException, RemoteException {
        // Only the device id is passed on; the other fields of kd are not used here.
        dbConn.setUpdater(kd.getId(), selected);
    }

    @Override
    public Firmware getDeviceDesiredFirmware(KnownDevice kd) throws SQLException, RemoteException {
        return dbConn.getDesiredFirmwareForDevice(kd, false);
    }

    @Override
    public Firmware getDeviceDefaultFirmware(KnownDevice kd) throws SQLException, RemoteException {
        // The language argument comes from parsing the device's current ROM header with
        // IspHeaderFactory. The boolean is false, the same value getDeviceDesiredFirmware passes.
        return dbConn.getDefaultFirmwareForDevice(kd, false, IspHeaderFactory.getIspHeader(kd.getCurrentRomheader()).getLanguage());
    }

    @Override
    public void setDeviceDesiredFirmware(KnownDevice kd, Firmware f) throws SQLException, RemoteException {
        dbConn.setDesiredFirmwareForDevice(kd, f);
    }

    @Override
    public void setDeviceDefaultFirmware(Device d, Integer id) throws SQLException, RemoteException {
        dbConn.setDeviceDefaultFirmware(d, id);
    }

    @Override
    public void removeKnownDevice(KnownDevice kd) throws SQLException, RemoteException {
        dbConn.removeKnownDevice(kd);
    }

    @Override
    public void setDefaultDeviceUpdaterOn(Device d, boolean selected) throws SQLException, RemoteException {
        dbConn.setDefaultDeviceUpdaterOn(d, selected);
    }

    @Override
    public void updateKnownDeviceName(KnownDevice kd, String text) throws SQLException, RemoteException {
        dbConn.updateKnownDeviceName(kd, text);
    }

    @Override
    public void removeFirmware(Firmware firmware) throws SQLException, RemoteException {
        dbConn.removeFirmware(firmware);
    }

    @Override
    public ServerConf getConfiguration() throws SQLException, RemoteException {
        return dbConn.getConfiguration();
    }

    @Override
    public void setConfiguration(ServerConf sc) throws SQLException, RemoteException {
        dbConn.setConfiguration(sc);
    }

    @Override
    public Firmware[] getFirmwaresByVersion(Device d, String version, String date) throws SQLException, RemoteException {
        return dbConn.getFirmwaresByVersion(d, version, date);
    }

    @Override
    public String getServerVersion() throws RemoteException {
        // Read from ApplicationData without using dbConn.
        return ApplicationData.getVersionString();
    }

    @Override
    public String getServerVersionDate() throws RemoteException {
        return ApplicationData.getDateString();
    }

    @Override
    public Firmware getFirmware(Integer id) throws RemoteException, SQLException {
        return dbConn.getFirmwareById(id);
    }

}
