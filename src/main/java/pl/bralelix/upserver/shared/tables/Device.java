/*
 * Plain serializable record of one device type, holding its numeric id, description, flash size,
 * default updater value and default firmware id, each with a getter and setter. Equality goes by
 * devId alone and toString shows the description. The fields are protected so that KnownDevice
 * writes them directly.
 */
package pl.bralelix.upserver.shared.tables;

import java.io.Serializable;

public class Device implements Serializable {

    /**
     * The only field equals compares.
     */
    protected int devId;
    protected String description;
    protected Integer flashSize;
    protected Integer defaultUpdaterOn;
    protected Integer testcolumn;

    /**
     * The four-argument constructor does not set this, so it stays null until setDefaultFirmwareId
     * is called.
     */
    protected Integer defaultFirmwareId;

    public void setTestcolumn(Integer x) {
        this.testcolumn = x;
    }

    public Integer getTestcolumn(){
        return testcolumn;
    }

    public Device() {
        // devId starts at -1 instead of Java's default 0, so a fresh Device does not equal a
        // device whose devId is 0.
        devId = -1;
    }

    public Device(int devId, String description, Integer flashSize, Integer defaultUpdaterOn) {
        this.devId = devId;
        this.description = description;
        this.flashSize = flashSize;
        this.defaultUpdaterOn = defaultUpdaterOn;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getFlashSize() {
        return flashSize;
    }

    public void setFlashSize(Integer flashSize) {
        this.flashSize = flashSize;
    }

    public Integer getDefaultFirmwareId() {
        return defaultFirmwareId;
    }

    public void setDefaultFirmwareId(Integer id) {
        this.defaultFirmwareId = id;
    }

    public Integer getDefaultUpdaterOn() {
        return defaultUpdaterOn;
    }

    public void setDefaultUpdaterOn(Integer defaultUpdaterOn) {
        this.defaultUpdaterOn = defaultUpdaterOn;
    }

    @Override
    public String toString() {
        // Returns null when no description has been set.
        return getDescription();
    }

    @Override
    public boolean equals(Object obj) {
        // Only devId is compared, and any subclass passes the instanceof test, so a KnownDevice
        // equals a plain Device with the same devId.
        if (obj instanceof Device) {
            return ((Device) obj).getDevId() == getDevId();
        } else {
            return false;
        }
    }

}
