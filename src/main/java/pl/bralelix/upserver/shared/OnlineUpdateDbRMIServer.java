/*
 * Remote RMI interface to a database-backed firmware update server. Through it, clients read and
 * edit known devices, supported devices, firmware records, desired and default firmware
 * assignments, and the server configuration. Every method can throw RemoteException, and most
 * database calls also declare SQLException. Arguments and results are passed over RMI, so the
 * table types must be serializable or remote.
 */
package pl.bralelix.upserver.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.upserver.shared.tables.ServerConf;

public interface OnlineUpdateDbRMIServer extends Remote {

    /**
     * Returns an array of all known devices.
     */
    KnownDevice[] getKnownDevices() throws SQLException, RemoteException;

    int getTestValue() throws RemoteException;

    Device getDeviceById(int id) throws SQLException, RemoteException;

    Firmware[] getDeviceFirmwares(Device device) throws SQLException, RemoteException;

    void insertNewFirmware(Firmware firmware) throws SQLException, RemoteException;

    Device[] getSupportedDevices() throws SQLException, RemoteException;

    /**
     * The flag is passed through unchanged for the given known device.
     */
    void setUpdater(KnownDevice kdevice, boolean is_updater) throws SQLException, RemoteException;

    Firmware getDeviceDesiredFirmware(KnownDevice kdevice) throws SQLException, RemoteException;

    Firmware getDeviceDefaultFirmware(KnownDevice kdevice) throws SQLException, RemoteException;

    /**
     * The desired firmware is set per known device with a Firmware object.
     */
    void setDeviceDesiredFirmware(KnownDevice kdevice, Firmware d_firmware) throws SQLException, RemoteException;

    /**
     * Unlike the desired firmware, the default is set per Device and takes an Integer id rather
     * than a Firmware object.
     */
    void setDeviceDefaultFirmware(Device dev, Integer d_firmware) throws SQLException, RemoteException;
    
    void removeKnownDevice(KnownDevice device) throws SQLException, RemoteException;

    void setDefaultDeviceUpdaterOn(Device device, boolean on) throws SQLException, RemoteException;

    void updateKnownDeviceName(KnownDevice kdevice, String name)throws SQLException, RemoteException;

    void removeFirmware(Firmware firmware) throws SQLException, RemoteException;

    ServerConf getConfiguration() throws SQLException, RemoteException;

    void setConfiguration(ServerConf configuration) throws SQLException, RemoteException;

    /**
     * Matches on text forms of the version and date, so callers must format them the way the
     * server stores them; the result can hold several firmwares.
     */
    Firmware[] getFirmwaresByVersion(Device dev, String versionString, String dateString) throws SQLException, RemoteException;
    
    String getServerVersion() throws RemoteException;

    String getServerVersionDate() throws RemoteException;

    /**
     * Takes a boxed id.
     */
    Firmware getFirmware(Integer id) throws RemoteException, SQLException ;
}
