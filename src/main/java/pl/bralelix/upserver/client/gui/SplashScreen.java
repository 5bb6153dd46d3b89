/*
 * Shows an undecorated window with a splash image and a localized info text laid over it, sized
 * and centred on screen when it becomes visible.
 */
package pl.bralelix.upserver.client.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

public class SplashScreen extends javax.swing.JFrame
{

    public SplashScreen ()
    {
        this.setExtendedState (javax.swing.JFrame.MAXIMIZED_BOTH);
        this.setUndecorated (true);
        // A null layout lets the labels keep the absolute bounds set below.
        this.setLayout (null);
        final ImageIcon image = new ImageIcon (this.getClass ().getResource ("/pl/bralelix/upserver/client/resources/splash.jpg"));
        JLabel imageLabel = new JLabel ("", image, JLabel.CENTER);
        JLabel infoLabel = new JLabel();
        infoLabel.setText (NbBundle.getMessage (SplashScreen.class, "splash.info"));
        infoLabel.setHorizontalTextPosition (SwingConstants.CENTER);
        infoLabel.setVerticalTextPosition (SwingConstants.CENTER);
        infoLabel.setForeground (java.awt.Color.white);
        imageLabel.setBounds (0, 0, 550, 283);
        infoLabel.setBounds (20, 101, 400, 283);
        // The info label is added first so it is painted above the image label.
        this.add (infoLabel);
        this.add (imageLabel);
    }
    
    @Override
    public void setVisible (boolean visible)
    {
        super.setVisible (visible);
        if (visible)
        {
            // Resizes to the image's 550 by 283 bounds and centres on screen each time the window
            // is shown.
            this.setSize (550, 283);
            this.setLocationRelativeTo (null);
        }
    }
    
}
