/*
 * Device update states, each with a numeric code from 0 to 6 and a resource-bundle key for
 * localized text.
 */
package pl.bralelix.upserver.shared;

import org.openide.util.NbBundle;

public enum KnownDeviceState {

    IDLE(0, "IDLE"),
    IDENTYFYING(1, "IDENTYFYING"),
    DOWNLOADING(2, "DOWNLOADING"),
    CRC_CHECKING(3, "CRC_CHECKING"),
    READY(4, "READY"),
    FLASHING(5, "FLASHING"),
    FLASHED(6, "FLASHED"),;
    private final int code;
    private final String bundleKey;

    private KnownDeviceState(int code, String bundleKey) {
        this.code = code;
        this.bundleKey = bundleKey;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search by code; any code outside 0-6 throws InternalError instead of returning null.
     */
    static public KnownDeviceState get(int id) {
        for (KnownDeviceState kds : KnownDeviceState.values()) {
            if (kds.getCode() == id) {
                return kds;
            }
        }
        // this should never happen
        throw new InternalError("value out of bounds");
    }

    public String getText(){
        // Looks up the text in the bundle next to this class, using the key given at construction.
        return NbBundle.getMessage(KnownDeviceState.class, bundleKey);
    }
}
