/*
 * Runs the update server on its own thread. run exports the database and control objects through
 * an RMI registry on loopback port 7997, then calls serverThread in a loop. Each pass loads or
 * creates the configuration, runs DbUpdater from the stored database version, and sets every known
 * device to DIS. It then accepts client sockets on the configured port and hands each one to a new
 * ClientHandler thread. restartServer, reached through ServerControllClass, ends the current pass
 * by closing the listening socket and has run start another, which rereads the configuration. Both
 * flags are volatile because restartServer writes them from an RMI thread.
 */
package pl.bralelix.upserver.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AlreadyBoundException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.upserver.server.db.FirmwareDbConnection;
import pl.bralelix.upserver.server.db.FirmwareDbFactory;
import pl.bralelix.upserver.shared.ServerControllInterface;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.upserver.shared.tables.ServerConf;

/**
 * Main server class
 *
 */
public class ServerMain extends Thread implements ServerControllInterface {

    /** Remote administration listens on this machine only: the admin client connects to localhost. */
    static final RMIServerSocketFactory LOCAL_ONLY = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private ServerSocket hSock = null;
    private volatile boolean isRunning;
    private volatile boolean isRestarting;
    private OnlineUpdateDbRMIServerClass dbRmi = null;
    private boolean isGlobalServer;
    private ServerConf sc = null;
    private ServerControllClass controlRmi = null;

    public ServerMain(boolean isGlobal) {
        isRunning = true;
        // Starts true so the loop in run enters serverThread at least once.
        isRestarting = true;
        isGlobalServer = isGlobal;
    }

    private void serverThread() {
        // Cleared before setup, so a restartServer call that arrives during this pass sets it
        // again and run repeats the pass.
        isRestarting = false;
        try {
            FirmwareDbConnection fdc = FirmwareDbFactory.getFirmwaredbConn();
            sc = fdc.getConfiguration();
            // With no stored configuration, a default ServerConf is saved and used.
            if (sc == null) {
                sc = new ServerConf();
                fdc.setConfiguration(sc);
            }

            DbUpdater updater = new DbUpdater(sc.getDbVersion(),fdc.getDbConnection());
            updater.update();
            for(KnownDevice knownDevice : fdc.getKnownDevices()){
                // Every known device is set to DIS at the start of each pass, including passes
                // after a restart.
                fdc.updateKnownDeviceColumn(knownDevice.getId(), "connection_status", "DIS");
            }
        } catch (IOException | SQLException | ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            ServerLogger.printf("FAIL");
            // Any setup failure ends the process with status 0.
            System.exit(0);
        }
        ServerLogger.printf("Server configuration:");
        ServerLogger.printf("Server version: %s", ApplicationData.getVersionString() + " " + ApplicationData.getDateString());
        ServerLogger.printf("Listen port: %d", sc.getListenport());
        ServerLogger.printf("Starting server.");

        // Pending prefix; the OK or FAIL below completes the same log line.
        ServerLogger.mprintf("Create socket...");
        try {
            // A new socket is opened on each pass; if the port cannot be bound, the process exits.
            hSock = new ServerSocket(sc.getListenport());
        } catch (IOException ex) {
            ServerLogger.printf("FAIL");
            System.exit(0);
        }
        ServerLogger.printf("OK");

        while (isRunning) {
            try {
                Socket sock = null;
                synchronized (hSock) {
                    // isRunning is checked before blocking. restartServer closes hSock, which
                    // makes a blocked accept throw, and the loop test then sees isRunning false.
                    sock = isRunning ? hSock.accept() : null;
                }
                if (sock == null) {
                    continue;
                }

                ServerLogger.printf("Connection accept from host: %s", sock.getInetAddress().getHostAddress());
                // The second argument is true unless the program was started with -bralelix.
                ClientHandler clientHandler = new ClientHandler(sock, !isGlobalServer);
                clientHandler.start();

            } catch (IOException ex) {
                // Also reached on every restart, when the closed socket aborts accept. The error
                // is logged and the loop test ends the pass.
                Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        ServerLogger.printf("Halted.");
    }

    @Override
    public void run() {
        ServerLogger.printf("Bralelix Online update service");

        try {
            ServerLogger.mprintf("Starting database connection...");
            // Set before exporting so the stubs handed to clients carry the loopback address.
            System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
            dbRmi = new OnlineUpdateDbRMIServerClass();
            ServerLogger.printf("OK");

            ServerLogger.mprintf("Starting remote administration...");
            controlRmi = new ServerControllClass(this);
            // A new registry on fixed port 7997 using the loopback-only socket factory; clients
            // look up the two names bound below.
            Registry reg = LocateRegistry.createRegistry(7997, null, LOCAL_ONLY);
            reg.bind("OnlineUdpdateDbServer", dbRmi);
            reg.bind("OnlineUpdateServerControl", controlRmi);
            ServerLogger.printf("OK");
        } catch (SQLException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            ServerLogger.printf("FAIL");
            System.exit(0);
        } catch (RemoteException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            ServerLogger.printf("FAIL");
            System.exit(0);
        } catch (AlreadyBoundException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            ServerLogger.printf("FAIL");
            System.exit(0);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            ServerLogger.printf("FAIL");
            System.exit(0);
        } catch (Exception e) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, null, e);
            ServerLogger.printf("FAIL");
            System.exit(0);
        }

        // isRunning is reset after each pass because restartServer left it false. The loop stops
        // only when a pass ends with isRestarting still false.
        while (isRestarting) {
            serverThread();
            isRunning = true;
        }
        try {
            // true forces the unexport even if remote calls are still in progress.
            UnicastRemoteObject.unexportObject(dbRmi, true);
        } catch (NoSuchObjectException ex) {
            Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    /**
     * Reached from an RMI thread. Both flags are set before the socket is closed, so the accept
     * loop sees isRunning false once it wakes, and run then sees isRestarting true.
     */
    @Override
    synchronized public void restartServer() {
        isRestarting = true;
        isRunning = false;
        if (hSock != null) {
            try {
                hSock.close();
            } catch (IOException ex) {
                Logger.getLogger(ServerMain.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

}
