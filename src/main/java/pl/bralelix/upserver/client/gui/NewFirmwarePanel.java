/*
 * Builds one Swing row describing a candidate firmware file: the constructor reads the file,
 * decodes its trailing 80-byte header, and then asks the RMI database service whether the device
 * exists and whether the same version, date and language is already stored. The outcome is kept in
 * a FirmwareFileState, which drives the checkbox, both labels and the border colour. loadFirmware
 * runs first and may set a failure state and return null. The database check runs only if the
 * state is still UNKNOWN after that. Callers read the result through getFirmware and the selection
 * methods.
 */
package pl.bralelix.upserver.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.LineBorder;

import org.openide.util.NbBundle;

import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.LanguageDefinitions;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.util.binary.BitInputStream;

public class NewFirmwarePanel extends JPanel
{
    /**
     * Size in bytes of the encoded header stored at the end of a firmware file; files shorter than
     * this are rejected as WRONG_FORMAT.
     */
    private final static int CODED_GCD_HEADER_LENGTH = 80;

    /**
     * Each state pairs a bundle key for the label text with a border colour; only CORRECT_NEW lets
     * the user select the file.
     */
    private enum FirmwareFileState
    {
        UNKNOWN ("firmware.file.state.unknown", Color.RED),
        CANNOT_READ ("firmware.file.state.not.read", Color.RED),
        WRONG_FORMAT ("firmware.file.state.wrong.format",Color.RED),
        UNKNOWN_DEVICE ("gen.unknown.device.(%D)", Color.ORANGE),
        ALREADY_ADDED ("firmware.file.state.existing", Color.ORANGE),
        CORRECT_NEW ("firmware.file.state.new", Color.BLUE);

        private final String bundleKey;
        private final Color  color;
        FirmwareFileState (String bundleKey, Color color)
        {
            this.bundleKey = bundleKey;
            this.color = color;
        }

        String getDescription()
        {
            return NbBundle.getMessage (FirmwareFileState.class, bundleKey);
        }

        Color getColor()
        {
            return color;
        }
    } 
    private final Firmware                  firmware;
    /**
     * Starts as UNKNOWN and is changed by loadFirmware and then by the constructor; UNKNOWN left
     * after construction means the database lookup failed.
     */
    private       FirmwareFileState         state            = FirmwareFileState.UNKNOWN;
    private final OnlineUpdateDbRMIServer   dbConn;
    private final static Logger             logger           = Logger.getLogger (NewFirmwarePanel.class.getName ());
    
    
    public boolean isSelected ()
    {
        return firmwareFileCheckBox.isSelected ();
    }
    
    public void setSelected (boolean selected)
    {
        firmwareFileCheckBox.setSelected (selected);
    }
    
    public Firmware getFirmware()
    {
        return firmware;
    }
    
    /**
     * True only when the state is CORRECT_NEW, since the constructor enables the checkbox just in
     * that case.
     */
    public boolean isSelectionEnabled()
    {
        return firmwareFileCheckBox.isEnabled ();
    }
    
    public void addSelectionListener (ItemListener l)
    {
        firmwareFileCheckBox.addItemListener (l);
    }
    
    /**
     * Creates new form NewFirmwarePanel
     */
    public NewFirmwarePanel (final File firmwareFile, final OnlineUpdateDbRMIServer dbCon)
    {
        this.initComponents ();
        this.dbConn         = dbCon;
        // Must run before the state check below, because a read or format failure is reported only
        // through state and a null result.
        this.firmware = loadFirmware (firmwareFile);
        Device device = null;
        if (state == FirmwareFileState.UNKNOWN)
        {
            try
            {
                device = dbConn.getDeviceById (firmware.getDevId ());
                if (device != null)
                {
                    final Firmware[] fws  = dbConn.getFirmwaresByVersion (device, firmware.getVersionString (), firmware.getDateString ());
                    // Any stored firmware with the same version, date and language marks the file
                    // as a duplicate; the loop does not stop at the first match.
                    for (Firmware existingFirmware : fws)
                    {
                        if (firmware.getLanguage ()== existingFirmware.getLanguage ())
                        {
                            state = FirmwareFileState.ALREADY_ADDED;
                        }
                    }
                    if (state == FirmwareFileState.UNKNOWN)
                    {
                        state = FirmwareFileState.CORRECT_NEW;
                    }
                }
                else
                {
                    state = FirmwareFileState.UNKNOWN_DEVICE;
                }
            }
            catch (SQLException | RemoteException ex)
            {
                // On a database error the state stays UNKNOWN, so the default branch below shows
                // the unknown text with a red border and a disabled checkbox.
                device = null;
                logger.log (Level.SEVERE, ex.getMessage (), ex);
            }
        }
        this.firmwareFileCheckBox.setText (firmwareFile.getName ());
        this.firmwareFileCheckBox.setSelected (state == FirmwareFileState.CORRECT_NEW);
        this.firmwareFileCheckBox.setEnabled (state == FirmwareFileState.CORRECT_NEW);
        this.deviceLabel.setEnabled (state == FirmwareFileState.CORRECT_NEW);
        this.firmwareVersionLabel.setEnabled (state == FirmwareFileState.CORRECT_NEW);
        switch (state)
        {
            case CORRECT_NEW:
            case ALREADY_ADDED:
                // Both of these states are set only after a non-null device lookup, so device is
                // available here.
                deviceLabel.setText (device.getDescription ());
                // The version is left-aligned and padded to eight characters so rows line up in
                // the monospaced font, e.g. "1.2" becomes "1.2" followed by five spaces.
                firmwareVersionLabel.setText (MessageFormat.format("v. {0} {1} {2} {3}",  String.format("%1$-8s", firmware.getVersionString()), firmware.getDateString(), LanguageDefinitions.getLangName(firmware.getLanguage()), state.getDescription()));
                break;
            case UNKNOWN_DEVICE:
                // The localized text is used as a format pattern with the device id as its
                // argument.
                deviceLabel.setText (String.format (state.getDescription (), firmware.getDevId ()));
                firmwareVersionLabel.setText ("-");
                break;
            default:
                deviceLabel.setText (state.getDescription ());
                firmwareVersionLabel.setText ("-");
        }
        // Replaces the placeholder border set in initComponents with the colour of the final
        // state.
        this.setBorder (new LineBorder (state.getColor(), 2, true));
    }
    
 
    private void initComponents ()
    {

        firmwareFileCheckBox = new JCheckBox ();
        deviceLabel = new JLabel ();
        firmwareVersionLabel = new JLabel ();

        this.setBorder (new LineBorder (new Color (255, 153, 51), 2, true));
        // Caps the panel height at 83 pixels while letting the width grow freely.
        this.setMaximumSize (new Dimension (32767, 83));

        // Placeholder texts; the constructor overwrites all three.
        firmwareFileCheckBox.setText ("file_name");

        deviceLabel.setFont (new Font ("Tahoma", Font.BOLD, 11));
        deviceLabel.setText ("device");

        firmwareVersionLabel.setFont (new Font ("Monospaced", Font.PLAIN, 11));
        firmwareVersionLabel.setText ("xx.xx.xxx 0000-00-00 EN-Angielska");

        GroupLayout layout = new GroupLayout (this);
        this.setLayout (layout);
        layout.setHorizontalGroup (
            layout.createParallelGroup (GroupLayout.Alignment.LEADING)
            .addGroup (layout.createSequentialGroup ()
                .addContainerGap ()
                .addGroup (layout.createParallelGroup (GroupLayout.Alignment.LEADING)
                    .addComponent (firmwareVersionLabel, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent (deviceLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent (firmwareFileCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap ())
        );
        layout.setVerticalGroup (
            layout.createParallelGroup (GroupLayout.Alignment.LEADING)
            .addGroup (layout.createSequentialGroup ()
                .addContainerGap ()
                .addComponent (firmwareFileCheckBox)
                .addPreferredGap (LayoutStyle.ComponentPlacement.RELATED)
                .addComponent (deviceLabel)
                .addPreferredGap (LayoutStyle.ComponentPlacement.RELATED)
                .addComponent (firmwareVersionLabel)
                .addContainerGap (GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
    
    /**
     * Loads firmware from selected file.
     * Function also checks if the file header is in correct format.
     */
    private Firmware loadFirmware(File file)
    {
        try
        {
            if (file == null || !file.canRead ())
            {
                throw new IOException ();
            }
            if (file.length () < CODED_GCD_HEADER_LENGTH)
            {
                state = FirmwareFileState.WRONG_FORMAT;
                return null;
            }
            // The file holds the encoded flash image followed by the encoded header, e.g. a
            // 1104-byte file gives 1024 flash bytes and an 80-byte header, read in that order from
            // one stream.
            final byte codedFlash[]     = new byte[(int) file.length () - CODED_GCD_HEADER_LENGTH];
            int        flashSize       = 0;
            int        pageSize        = 0;
            final byte codedGcdHeader[] = new byte[CODED_GCD_HEADER_LENGTH];
            try (FileInputStream fin = new FileInputStream (file))
            {
                fin.read (codedFlash);
                fin.read (codedGcdHeader);
            }
            final byte gcdHeader[] = this.decodeGcdHeader (codedGcdHeader);
            final BitInputStream bin = new BitInputStream (gcdHeader, ByteOrder.BIG_ENDIAN);
            // Decoded header layout: bytes 0 to 9 are skipped, bytes 10 to 13 hold the flash size
            // and 14 to 15 the page size, both big-endian, and the ISP header starts at byte 16.
            for (int i = 0; i < 10; i++)
            {
                bin.readByte ();
            }
            bin.checkpoint (10);
            flashSize = bin.readInt ();            
            pageSize  = bin.readShort();            
            bin.checkpoint (16);
            final byte[] raw = new byte[IspHeader.ISP_HEADER_SIZE];
            System.arraycopy (gcdHeader, 16, raw, 0, raw.length);
            final IspHeader header = IspHeaderFactory.getIspHeader (raw);
            // A null header from the factory means the decoded bytes are not a recognised ISP
            // header.
            if (header == null)
            {
                state = FirmwareFileState.WRONG_FORMAT;
                return null;
            }    
            return new Firmware (header.getDevId (), header.getHeader (), codedFlash, flashSize, pageSize);
        }
        catch (IOException ex)
        {
            Logger.getLogger (NewFirmwarePanel.class.getName ()).log (Level.SEVERE, ex.getMessage (), ex);
            // Reached both for a null or unreadable file, through the IOException thrown above,
            // and for a failure while reading.
            state = FirmwareFileState.CANNOT_READ;
            return null;
        }
    }
    
    /**
     * Rotates an 8-bit value left by one: any bit shifted past bit 7 sets bit 0. A negative,
     * sign-extended byte also works, e.g. -128 (0x80) gives 1, and the result is always in 0 to
     * 255.
     */
    private int shl (int x)
    {
        x <<= 1;
        if ((x & 0xFFFFFF00) != 0)
        {
            x |= 1;
        }
        x &= 0xff;
        return x;
    }

    /**
     * Decodes the header in place and returns the same array. Each byte is XORed with a key byte
     * that repeats every five positions, reduced by the previous encoded byte (133 for the first),
     * rotated left five times and then reduced by its index. Because each step uses the previous
     * encoded byte, the bytes must be processed in order.
     */
    private byte[] decodeGcdHeader (byte[] coded)
    {
        final byte key[] =
        {
            0, 0, 0, 0, 0
        };
        int previous = 133;
        int original;
        int value;

        for (int i = 0; i < CODED_GCD_HEADER_LENGTH; i++)
        {
            value = coded[i];
            original = value;
            value ^= key[i % 5];
            // Casting to byte wraps the difference into a signed byte, e.g. 5 - 10 becomes -5
            // before the rotations.
            value = (byte) (value - previous);
            value = shl (value);
            value = shl (value);
            value = shl (value);
            value = shl (value);
            value = shl (value);
            value = (byte) (value - i); 
            coded[i] = (byte) value;
            // Keeps the encoded byte, not the decoded one, for the next position.
            previous = original;
        }
        return coded;
    }

    private JCheckBox firmwareFileCheckBox;
    private JLabel deviceLabel;
    private JLabel firmwareVersionLabel;
}
