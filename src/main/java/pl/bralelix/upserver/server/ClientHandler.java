/*
 * Runs one thread per accepted socket: it reads a frame, passes it to a Client and writes back the
 * reply, and repeats until the stream fails, a frame is rejected or the Client returns no reply.
 * On the wire a frame is the four-byte tag "sou1", then a HEADER_LEN-byte header whose bytes 0 to
 * 3 hold the type, the flags and a big-endian payload length, then the payload. When the loop
 * ends, the socket is closed and the Client is notified so that the device is marked disconnected.
 */
package pl.bralelix.upserver.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasa obsługująca połączenie między serwerem a klientem.
 */
public class ClientHandler extends Thread {

    private static final int SOCKET_TIMEOUT_MS = 120000;

    private final Socket hSock;
    /**
     * Shared by all handlers; each constructor takes the current value and then increments it, so
     * ids start at 1.
     */
    protected static int clientIdKey = 1;
    private final int clientId;
    private boolean isRunning = false;
    private final DataInputStream inputStream;
    private final DataOutputStream outputStream;
    private Client client;
    
    public ClientHandler(Socket sock, boolean acceptAutomatic) throws IOException {
        hSock = sock;
        clientId = clientIdKey;
        clientIdKey++;

        try {
            // A read blocks for at most this long; a timeout surfaces in run as an IOException and
            // ends the connection.
            hSock.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (SocketException ex) {
            Logger.getLogger(ClientHandler.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        outputStream = new DataOutputStream(hSock.getOutputStream());
        inputStream = new DataInputStream(hSock.getInputStream());
        isRunning = true;

        // If the Client cannot be created, the socket is closed and isRunning is cleared so that
        // run exits at once; client then stays null, which run checks before notifying.
        try {
            client = new Client(clientId, hSock.getInetAddress().getHostAddress(), acceptAutomatic);
        } catch (Exception ex) {
            try {
                synchronized (hSock) {
                    hSock.close();
                }
            } catch (IOException e) {
            }
            isRunning = false;
        }
    }

    /**
     * Metoda służąca do obsługi połączenia.
     */
    @Override
    public void run() {

        while (isRunning && hSock.isConnected() && (!hSock.isClosed())) {
            try {
                FrameClass frame = readFrame();
                
                if (frame == null) {//connection error
                    ServerLogger.printf("Stream error or connection closed by remote host.");
                    break;
                } else {
                    ServerLogger.printf("RX:" + frame.getFrameType().name() + "\tRAW:" + frame.byteString());
                }

                // A null reply ends the session, as after a start-flashing or success-flashed
                // frame.
                frame = client.handleFrame(frame);
                if (frame != null) {
                    writeFrame(frame);
                } else {
                    break;
                }

            } catch (EOFException ex) {
                ServerLogger.printf("Stream error or connection closed by remote host.");
                break;
            } catch (IOException ex) {
                Logger.getLogger(ClientHandler.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                break;
            }
        }

        try {
            synchronized (hSock) {
                hSock.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ClientHandler.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

        if (client != null) {
            client.notifyDisconnected();
        }
        ServerLogger.printf("Connection closed.");
    }

    /**
     * Metoda służąca do odebrania ramki i zwrócenia jej do interpretacji.
     * W przypadku nieudanego odczytu zwracany jest null.
     */
    private FrameClass readFrame() throws IOException {
        byte[] header = new byte[FrameClass.HEADER_LEN];
        byte[] protoname = new byte[4];

        inputStream.readFully(protoname);
        // Any other tag rejects the stream, and run then closes the connection.
        if (!(new String(protoname)).equals("sou1")) {
            return null;
        }

        inputStream.readFully(header);

        // The length is big-endian in header bytes 2 and 3, so 0x01 0x00 gives 256; values above
        // MAX_DATA_LEN are refused before the buffer is allocated.
        int len = (header[2] & 0xff) << 8 | (header[3] & 0xff);
        if (len > FrameClass.MAX_DATA_LEN) {
            ServerLogger.printf("Deklarowana długość danych jest zbyt wysoka");
            return null;
        }

        byte[] payload = new byte[len];
        // The payload is read in full before the type is checked.
        inputStream.readFully(payload);

        // Header byte 0 indexes FrameType by ordinal, so the enum's order defines the wire codes;
        // a negative or out-of-range value rejects the frame.
        if (header[0] < 0 || header[0] >= FrameType.values().length) {
            return null;
        }
        FrameType type = FrameType.values()[header[0]];

        FrameClass frame = new FrameClass(type, header[1], len, payload);
        
        try {
            if (frame.getPayload().length > FrameClass.MAX_DATA_LEN) {
                return null;
            } else {
                return frame;
            }
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Metoda służąca do wysyłania ramki danych.
     *
     * @param Ramka danych klasy FrameClass
     */
    private void writeFrame(final FrameClass frame) throws IOException {
        byte[] frbuf = frame.getRawBytes();

        ServerLogger.printf("TX:" + frame.getFrameType().name() + "\tRAW:" + frame.byteString());

        // The whole frame from getRawBytes is written in one call.
        outputStream.write(frbuf);
    }
}
