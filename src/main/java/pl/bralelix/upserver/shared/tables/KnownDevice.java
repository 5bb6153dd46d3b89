/*
 * Describes one specific unit that has connected, built on its Device type. It adds its own record
 * id, IP address, last connection time, serial bytes, name, the header bytes it currently reports,
 * desired firmware id, status, progress and updater values, and the start times of update and
 * download. It exposes id as the key through getPK and the serial bytes as a string through
 * getName. Two comparisons exist side by side: the inherited equals(Object), which checks devId
 * only, and the equals(KnownDevice) overload, which checks field by field.
 */
package pl.bralelix.upserver.shared.tables;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import pl.bralelix.util.interfaces.ItemInterface;

/**
 * Two identities coexist here: id is this record's own key returned by getPK, while the inherited
 * devId names the device type.
 */
public class KnownDevice extends Device implements Serializable, ItemInterface<Integer, KnownDevice> {

    private int id;
    private String ipAddr;
    private Date lastConn;
    /**
     * Raw bytes; getName turns them into text.
     */
    private byte[] serial;

    private Date lastUpdate;
    private byte[] currentRomheader;
    private Integer desiredFirmwareId;
    private Integer status;
    private Integer progress;
    private Integer updaterOn;
    private String devName;
    /**
     * No constructor fills this field or the two below it, and equals(KnownDevice) ignores them;
     * they change only through their setters.
     */
    private Date lastUpdateStart;
    private Date lastDownloadStart;
    private String connectionStatus;


    public KnownDevice() {
    }

    /**
     * The Device no-arg constructor runs first, so description, flashSize, defaultUpdaterOn and
     * defaultFirmwareId stay null. The Integer devId is unboxed into the int field, so a null
     * devId throws NullPointerException.
     */
    public KnownDevice(final int id, final String ipAddr, final Date lastConn, final Integer devId, final byte[] serial, final Date lastUpdate,
            final byte[] currentRomheader, final Integer desiredFirmwareId, final Integer status, final Integer progress, final Integer updaterOn, final String devName) {
        this.id = id;
        this.ipAddr = ipAddr;
        this.lastConn = lastConn;
        this.devId = devId;
        this.serial = serial;
        this.lastUpdate = lastUpdate;
        this.currentRomheader = currentRomheader;
        this.desiredFirmwareId = desiredFirmwareId;
        this.status = status;
        this.progress = progress;
        this.updaterOn = updaterOn;
        this.devName = devName;
    }

    public KnownDevice(final int uniqueId, final Device d, final String ip, final Timestamp dt, final byte[] serial, final String devName) {
        // Copies the type-level fields from d. Status, progress, updaterOn, lastUpdate,
        // currentRomheader and desiredFirmwareId stay null.
        super(d.getDevId(), d.getDescription(), d.getFlashSize(), d.getDefaultUpdaterOn());
        this.setDefaultFirmwareId(d.getDefaultFirmwareId());
        ipAddr = ip;
        lastConn = dt;
        this.serial = serial;
        id = uniqueId;
        // TODO: Czy to jednak na pewno dobrze?
        this.devName = devName;
    }

    /**
     * An overload, not an override: collections that call equals(Object) still use Device's
     * devId-only check. Arrays are compared by content and objects with null-safe Objects.equals.
     * It leaves out id, flashSize, defaultUpdaterOn, defaultFirmwareId, desiredFirmwareId and the
     * last three fields. kd must not be null.
     */
    public boolean equals(KnownDevice kd) {
        if (devId != kd.getDevId()) {
            return false;
        }
        if (!Objects.equals(description, kd.getDescription())) {
            return false;
        }
        if (!Arrays.equals(serial, kd.getSerial())) {
            return false;
        }
        if (!Objects.equals(ipAddr, kd.getIpAddr())) {
            return false;
        }
        if (!Objects.equals(lastConn, kd.getLastConn())) {
            return false;
        }
        if (status != kd.getStatus()) {
            return false;
        }
        if (!Objects.equals(lastUpdate, kd.getLastUpdate())) {
            return false;
        }
        if (!Arrays.equals(currentRomheader, kd.getCurrentRomheader())) {
            return false;
        }
        if (updaterOn != kd.getUpdaterOn()) {
            return false;
        }
        if (progress != kd.getProgress()) {
            return false;
        }
        if (!Objects.equals(devName, kd.getDevName())) {
            return false;
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public Date getLastConn() {
        return lastConn;
    }

    public void setLastConn(Date lastConn) {
        this.lastConn = lastConn;
    }

    /**
     * Overloads Device.setDevId(int); unboxing a null argument throws NullPointerException.
     */
    public void setDevId(Integer devId) {
        this.devId = devId;
    }

    public byte[] getSerial() {
        return serial;
    }

    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public byte[] getCurrentRomheader() {
        return currentRomheader;
    }

    public void setCurrentRomheader(byte[] currentRomheader) {
        this.currentRomheader = currentRomheader;
    }

    public Integer getDesiredFirmwareId() {
        return desiredFirmwareId;
    }

    public void setDesiredFirmwareId(Integer desiredFirmwareId) {
        this.desiredFirmwareId = desiredFirmwareId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getUpdaterOn() {
        return updaterOn;
    }

    public void setUpdaterOn(Integer updaterOn) {
        this.updaterOn = updaterOn;
    }

    public String getDevName() {
        return this.devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setLastUpdateStart(Date lastUpdateStart) {
        this.lastUpdateStart = lastUpdateStart;
    }

    public Date getLastUpdateStart() {
        return lastUpdateStart;
    }

    public Date getLastDownloadStart() {
        return lastDownloadStart;
    }

    public void setLastDownloadStart(Date lastDownloadStart) {
        this.lastDownloadStart = lastDownloadStart;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    public KnownDevice copy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getPK() {
        // Boxes the int id into an Integer.
        return id;
    }

    public String getName() {
        // Decodes serial with the platform default charset; a null serial throws
        // NullPointerException.
        return new String(serial);
    }
}
