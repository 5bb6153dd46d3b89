/*
 * Exposes a single remote operation over RMI on loopback and passes it to the running ServerMain.
 * ServerMain then closes its listening socket and runs another pass that reloads the
 * configuration.
 */
package pl.bralelix.upserver.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import pl.bralelix.upserver.shared.ServerControllInterface;

public class ServerControllClass extends UnicastRemoteObject implements ServerControllInterface {
    private final ServerMain serverMain;

    ServerControllClass(ServerMain serverMain) throws RemoteException{
        super(0, null, ServerMain.LOCAL_ONLY);
        this.serverMain=serverMain;
    }
    
    @Override
    public void restartServer() throws RemoteException {
        serverMain.restartServer();
    }
    
}
