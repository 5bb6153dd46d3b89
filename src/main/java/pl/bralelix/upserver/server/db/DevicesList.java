/*
 * Holds a fixed in-memory table that maps numeric device type IDs to descriptions, exposed through
 * one lazily created shared instance. Callers get the instance from currentDeviceList and read the
 * map through getDevices. The map is filled once by an instance initializer when the instance is
 * built. Every entry reports a flash size of 0 because only the two-argument constructor is used.
 */
package pl.bralelix.upserver.server.db;

import java.util.HashMap;

/**
 * Singleton list of devices.
 */
public class DevicesList {

    private static DevicesList devList = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DevicesList currentDeviceList() {
        if (devList == null)
            devList = new DevicesList();
        return devList;
    }

    /**
     * Each key equals its entry's own id, so looking up a numeric device type returns the matching
     * description. For example, get(131) returns the entry whose description is "VERSA Plus".
     */
    private HashMap<Integer, DeviceDescription> device = new HashMap<Integer, DeviceDescription>() {{
        put(29, new DeviceDescription(29, "GSM LT-1 LEON-G100"));
        put(30, new DeviceDescription(30, "GSM-4 LEON-G100"));
        put(37, new DeviceDescription(37, "GSM-5 LEON-G100"));
        put(42, new DeviceDescription(42, "GSM LT-2 LEON-G100"));
        put(119, new DeviceDescription(119, "GPRS-T1+"));
        put(120, new DeviceDescription(120, "GPRS-T1"));
        put(121, new DeviceDescription(121, "GPRS-T2"));
        put(150, new DeviceDescription(150, "GPRS-T2 SARA"));
        put(122, new DeviceDescription(122, "MICRA"));
        put(124, new DeviceDescription(124, "GPRS-T4"));
        put(125, new DeviceDescription(125, "GPRS-T6"));
        put(131, new DeviceDescription(131, "VERSA Plus"));
        put(146, new DeviceDescription(146, "PERFECTA 16"));
        put(147, new DeviceDescription(147, "PERFECTA 16-WRL"));
        put(148, new DeviceDescription(148, "PERFECTA 32-WRL"));
        put(152, new DeviceDescription(152, "PERFECTA 32"));
    }};

    /**
     * Returns the live map rather than a copy, so any change made by one caller is seen by every
     * user of the shared instance.
     */
    public HashMap<Integer, DeviceDescription> getDevices() {
        return device;
    }

    /**
     * Non-static inner class, so each description belongs to an enclosing DevicesList; its private
     * constructors allow only DevicesList code to create entries.
     */
    public class DeviceDescription {
        private final int id;
        private final String description;
        private final int flashSize;

        private DeviceDescription(int id, String description, int flashSize) {
            this.id = id;
            this.description = description;
            this.flashSize = flashSize;
        }

        /**
         * Sets the flash size to 0; for example, entry 29 returns 0 from getFlashSize().
         */
        private DeviceDescription(int id, String description) {
            this(id, description, 0);
        }

        public int getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public int getFlashSize() {
            return flashSize;
        }
    }

}
