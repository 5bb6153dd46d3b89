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
            IspHeader ret = null;
            switch (header[0]) {
                case 5: {
                    ret = new IspHeader5(header);
                    break;
                }
                case 6: {
                    ret = new IspHeader6(header);
                    break;
                }
                default: {
                    ret = null;
                }
            }
            return ret;
        } catch (InvalidArgumentException | IOException ex) {
            Logger.getLogger(IspHeaderFactory.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

}
