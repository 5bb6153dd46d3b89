/*
 * Remote RMI interface with a single server restart call.
 */
package pl.bralelix.upserver.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServerControllInterface extends Remote {

    public void restartServer() throws RemoteException;
}
