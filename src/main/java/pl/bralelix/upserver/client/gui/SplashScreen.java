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
        this.setLayout (null);
        final ImageIcon image = new ImageIcon (this.getClass ().getResource ("/pl/bralelix/upserver/client/resources/splash.jpg"));
        JLabel imageLabel = new JLabel ("", image, JLabel.CENTER);
        JLabel label1 = new JLabel();
        label1.setText (NbBundle.getMessage (pl.bralelix.upserver.client.gui.SplashScreen.class, "splash.info"));
        label1.setHorizontalTextPosition (SwingConstants.CENTER);
        label1.setVerticalTextPosition (SwingConstants.CENTER);
        label1.setForeground (java.awt.Color.white);
        imageLabel.setBounds (0, 0, 550, 283);
        label1.setBounds (20, 101, 400, 283);
        this.add (label1);
        this.add (imageLabel);
    }
    
    @Override
    public void setVisible (boolean visible)
    {
        super.setVisible (visible);
        if (visible)
        {
            this.setSize (550, 283);
            this.setLocationRelativeTo (null);
        }
    }
    
}
