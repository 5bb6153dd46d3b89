/*
 * Chooses a header parser by the first byte, 5 or 6. It returns null for a null array, an array
 * under 64 bytes, any other format byte, or a parse failure, which is logged.
 */
package pl.bralelix.upserver.shared;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IspHeaderFactory {

    public static IspHeader getIspHeader(byte[] header) {
        if (header == null) {
            return null;
        }
        if (header.length < IspHeader.ISP_HEADER_SIZE) {
            return null;
        }
        try {
            switch (header[0]) {
                case 5: {
                    return new IspHeader5(header);
                }
                case 6: {
                    return new IspHeader6(header);
                }
                default: {
                    return null;
                }
            }
        } catch (InvalidArgumentException | IOException ex) {
            Logger.getLogger(IspHeaderFactory.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

}
