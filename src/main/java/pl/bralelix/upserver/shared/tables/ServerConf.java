/*
 * Holds the server settings: record id, listening port and database version. The no-arg
 * constructor defaults the port to 44003. The (port, key, version) constructor rejects ports
 * outside 1..65535 with a plain Exception, while the (id, port, key) constructor and setListenport
 * accept any value.
 */
package pl.bralelix.upserver.shared.tables;

import java.io.Serializable;

public class ServerConf implements Serializable {

    private int id;
    private int listenport;
    private int dbVersion;
    private static final int DEFAULT_LISTEN_PORT = 44003;

    public ServerConf() {
        this.listenport = DEFAULT_LISTEN_PORT;
    }

    /*
     *  Konstruktor kontrolowany.
     *  Wyjątek gdy nieprawidłowy port.
     */
    public ServerConf(int listenPort, byte[] key, int dbVersion) throws Exception {
        // Both ends are inclusive: 1 and 65535 pass, while 0 or 70000 throws.
        if (listenPort < 1 || listenPort > 65535) {
            throw new Exception();
        }
        this.listenport = listenPort;
        this.dbVersion = dbVersion;
    }

    public ServerConf(int id, int listenport, byte[] enckey) {
        this.id = id;
        // dbVersion is not set here and stays 0.
        this.listenport = listenport;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getListenport() {
        return listenport;
    }

    public void setListenport(int listenport) {
        this.listenport = listenport;
    }

    public int getDbVersion() {
        return this.dbVersion;
    }

    public void setDbVersion(int version) {
        this.dbVersion = version;
    }
}
