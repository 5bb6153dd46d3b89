/*
 * Starts the administration client and runs its main window. main prepares the application folders
 * and localized strings, shows a splash screen while the remote database connection is made, and
 * exits with status 1 if none is obtained; otherwise the window is built on the event thread. The
 * window fills a table model with the server's known devices, once at construction and then every
 * three seconds, and its button passes files picked in a chooser, with the same connection, to a
 * firmware dialog.
 */
package pl.bralelix.upserver.client.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;

import pl.bralelix.properties.AppFolders;
import pl.bralelix.upserver.client.KnownDevicesCellRenderer;
import pl.bralelix.upserver.client.KnownDevicesTableModel;
import pl.bralelix.upserver.client.RemoteDbConnection;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;

/**
 * Main window of the administration client: the devices known to the server, and the adding of firmwares.
 */
public class Admin extends JFrame {

    private static final String APP_NAME = "UpServAdmin";
    private static final int REFRESH_PERIOD_MS = 3000;

    private final OnlineUpdateDbRMIServer dbConn;
    private final KnownDevicesTableModel tableModel = new KnownDevicesTableModel();

    public Admin(OnlineUpdateDbRMIServer dbConn) {
        super(CustomLocalizator.getString("admin.title"));
        this.dbConn = dbConn;
        JTable table = new JTable(tableModel);
        table.setDefaultRenderer(Object.class, new KnownDevicesCellRenderer());
        JButton addButton = new JButton(CustomLocalizator.getString("admin.add.firmwares"));
        addButton.addActionListener(e -> addFirmwares());
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(addButton, BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 400);
        refresh();
        // A Swing timer fires on the event thread and repeats until the application exits, so
        // every refresh runs on the same thread as the table.
        new Timer(REFRESH_PERIOD_MS, e -> refresh()).start();
    }

    /**
     * Replaces the table contents with the server's current device list; on a database or remote
     * failure the error is logged and the model is left as it was, so the next tick simply tries
     * again.
     */
    private void refresh() {
        try {
            tableModel.refresh(Arrays.asList(dbConn.getKnownDevices()));
        } catch (SQLException | RemoteException ex) {
            Logger.getLogger(Admin.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void addFirmwares() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        // Cancelling the chooser leaves nothing to add, so no dialog opens.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            new AddFirmwaresDialog(this, true, chooser.getSelectedFiles(), dbConn).setVisible(true);
        }
    }

    public static void main(String[] args) {
        AppFolders.init(APP_NAME);
        CustomLocalizator.init();
        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);
        OnlineUpdateDbRMIServer dbConn = new RemoteDbConnection().getRemDbConn();
        splash.dispose();
        if (dbConn == null) {
            JOptionPane.showMessageDialog(null, CustomLocalizator.getString("admin.no.connection"), "", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        EventQueue.invokeLater(() -> new Admin(dbConn).setVisible(true));
    }
}
