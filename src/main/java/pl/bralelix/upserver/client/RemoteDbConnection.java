/*
 * Looks up the update database server's remote stub in the RMI registry on localhost port 7997
 * when an instance is constructed. A RemoteException or NotBoundException is logged and leaves the
 * stub null, so getRemDbConn then returns null. Each new instance performs its own lookup.
 */
package pl.bralelix.upserver.client;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;

public class RemoteDbConnection {
   
    private OnlineUpdateDbRMIServer remDbConn;        
    public static final String serverAddr = "localhost";
    public static final int serverRMIPort = 7997;
        
    public RemoteDbConnection() {        
        try {            
            Registry reg = LocateRegistry.getRegistry(serverAddr, serverRMIPort);
            // The lookup name must match, character for character, the name under which the server
            // binds its object.
            remDbConn = (OnlineUpdateDbRMIServer) reg.lookup("OnlineUdpdateDbServer");                        
        } catch (RemoteException | NotBoundException ex) {
            Logger.getLogger(RemoteDbConnection.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);            
        }        
    }

    public OnlineUpdateDbRMIServer getRemDbConn() {
        return remDbConn;
    }
}
