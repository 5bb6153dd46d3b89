package pl.bralelix.upserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.bralelix.upserver.client.RemoteDbConnection;
import pl.bralelix.upserver.server.Main;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;

/**
 * Starts the update server in the test's JVM as {@code Main} starts it (once: each test class has a JVM of its own),
 * and talks to it as a device does.
 */
public final class TestServer {

    /** The port the server listens on for devices, read from its configuration. */
    public static int listenPort;
    /**
     * Frame type codes, sent in byte 4 of a frame.
     */
    public static final int IDENTIFY = 2, ASK_FOR_FIRMWARE = 3, DATA_TRANSFER = 4, SUCCESS_FLASHED = 8;
    private static OnlineUpdateDbRMIServer db;

    /**
     * Starts the server only on the first call. Later calls return the same connection and ignore
     * their arguments.
     */
    public static synchronized OnlineUpdateDbRMIServer start(String... args) throws Exception {
        if (db == null) {
            Main.main(args);
            // Polls up to 600 times 100 ms, about 60 s, until the RMI connection returns a
            // configuration.
            waitForPort(RemoteDbConnection.serverRMIPort);
            for (int i = 0; i < 600 && (db == null || db.getConfiguration() == null); i++) {
                Thread.sleep(100);
                db = new RemoteDbConnection().getRemDbConn();
            }
            // The device port is read from the stored configuration, so it is known only once RMI
            // answers.
            listenPort = db.getConfiguration().getListenport();
            waitForPort(listenPort);
        }
        return db;
    }

    /**
     * Tries to connect up to 600 times 100 ms apart. A successful connection is closed at once.
     */
    public static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    /** A number unique to this run, for versions and serials that no earlier run has stored. */
    public static String unique() {
        // The result always has six digits, 100000 to 999999. Example: 123456789012 ns gives
        // 123456789 µs, mod 900000 is 156789, plus 100000 is 256789.
        return String.valueOf(100000 + System.nanoTime() / 1000 % 900000);
    }

    /** An ISP header v6: version "Mmmbbb", date "yyyyMMdd". */
    public static byte[] header(int devId, int language, String version, String date) {
        // The header is 64 bytes. Byte 0 is the header version, byte 1 the language, bytes 2 and 3
        // the device id high byte first. Text starts at byte 4 and the rest stays zero.
        byte[] h = new byte[64];
        h[0] = 6;
        h[1] = (byte) language;
        h[2] = (byte) (devId >> 8);
        h[3] = (byte) devId;
        byte[] text = (version + date + "test firmware").getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, h, 4, text.length);
        return h;
    }

    public static Firmware firmware(int devId, int language, String version, int size) {
        byte[] image = new byte[size];
        Arrays.fill(image, (byte) 7);
        return new Firmware(0, header(devId, language, version, "20261201"), image, size, 256);
    }

    /** Inserts the firmware through RMI and returns it as the server stored it, with its id. */
    public static Firmware insert(Firmware firmware) throws Exception {
        db.insertNewFirmware(firmware);
        // Takes the first firmware with the same device, version and date, so the version must not
        // repeat an earlier one.
        return db.getFirmwaresByVersion(db.getDeviceById(firmware.getDevId()), firmware.getVersionString(), firmware.getDateString())[0];
    }

    /** Sends one frame on the socket and returns the reply: its type byte, then its payload. */
    public static byte[] exchange(Socket socket, int type, int flags, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write("sou1".getBytes(StandardCharsets.US_ASCII));
        // The frame starts with four marker bytes, then the type, the flags and a two-byte payload
        // length, high byte first. The length must fit in 16 bits.
        frame.write(new byte[]{(byte) type, (byte) flags, (byte) (payload.length >> 8), (byte) payload.length});
        frame.write(payload);
        // A 10 s read timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(frame.toByteArray());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[8];
        in.readFully(head);
        // Bytes 6 and 7 give the payload length, masked with 0xff so bytes of 128 and up are not
        // negative. Example: 0x01, 0x02 gives 258.
        byte[] reply = new byte[1 + ((head[6] & 0xff) << 8 | (head[7] & 0xff))];
        // Only the type byte is kept in front of the payload; the flags byte is dropped.
        reply[0] = head[4];
        in.readFully(reply, 1, reply.length - 1);
        return reply;
    }

    /** IDENTIFY as a device with the given header and serial. */
    public static byte[] identify(Socket socket, int flags, byte[] header, String serial) throws IOException {
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads or cuts the header to exactly 64 bytes, and the serial follows it.
        byte[] payload = Arrays.copyOf(header, 64 + s.length);
        System.arraycopy(s, 0, payload, 64, s.length);
        return exchange(socket, IDENTIFY, flags, payload);
    }

    public static KnownDevice knownDevice(String serial) throws Exception {
        for (KnownDevice kd : db.getKnownDevices()) {
            if (kd.getName().equals(serial)) {
                return kd;
            }
        }
        return null;
    }

    /** Runs the device stand-in, {@code java stubs/Device.java args}, and returns what it printed and its exit code. */
    public static String device(String... args) throws Exception {
        // Runs with the java of the test's JVM. The source path is relative to the working
        // directory.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/Device.java"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, which is read to its end before waitFor, so a
        // full pipe cannot stall the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
        }
        // The exit code follows the output as "exit N", which callers match at the end.
        return out.toString("UTF-8") + "exit " + process.waitFor();
    }

    public static File file(String name) throws IOException {
        File dir = new File("target/test-files");
        dir.mkdirs();
        return new File(dir, name);
    }
}
