package pl.bralelix.upserver.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.shared.KnownDeviceState;
import pl.bralelix.upserver.shared.OnlineUpdateDbRMIServer;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;

public class UpdateSessionTest {

    private static final int GPRS_T1 = 120;
    private static final int ENGLISH = 1;
    /**
     * Shared by every test; both are set once in assignDefaultFirmware and never changed.
     */
    private static OnlineUpdateDbRMIServer db;
    private static Firmware assigned;

    @BeforeClass
    public static void assignDefaultFirmware() throws Exception {
        // The server must be started before the firmware can be inserted, and the default must be
        // set before any test asks for firmware.
        db = TestServer.start();
        // A 1000-byte image; SharedTest shows such an image is padded to 1024 bytes of flash.
        assigned = TestServer.insert(TestServer.firmware(GPRS_T1, ENGLISH, TestServer.unique(), 1000));
        db.setDeviceDefaultFirmware(db.getDeviceById(GPRS_T1), assigned.getId());
    }

    @Test
    public void theDeviceStandInIsUpdatedToTheAssignedFirmware() throws Exception {
        String serial = "S" + TestServer.unique();
        String out = TestServer.device("update", "localhost", "" + TestServer.listenPort, "" + GPRS_T1, "" + ENGLISH, "100001", "20250101", serial);

        assertTrue(out, out.endsWith("SUCCESS_FLASHED -> connection closed\nexit 0"));
        KnownDevice kd = TestServer.knownDevice(serial);
        assertEquals(KnownDeviceState.FLASHED.getCode(), (int) kd.getStatus());
        assertArrayEquals(assigned.getRomheader(), kd.getCurrentRomheader());
        assertNotNull(kd.getLastDownloadStart());
        assertNotNull(kd.getLastUpdateStart());
        assertNotNull(kd.getLastUpdate());
        assertEquals("DIS", kd.getConnectionStatus());
    }

    @Test
    public void errorRepliesOfTheSession() throws Exception {
        byte[] old = TestServer.header(GPRS_T1, ENGLISH, "100001", "20250101");
        String serial = "E" + TestServer.unique();
        // Each case opens its own connection, so an error in one case cannot affect the next.
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            // Device id 77 in the header is the only difference from an accepted identify.
            assertReply(ErrorCode.ERROR_UNKNOWN_DEVICE, TestServer.identify(socket, 0, TestServer.header(77, ENGLISH, "100001", "20250101"), serial));
        }
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            // The header old is accepted in the last case, so here only the 18-character serial
            // produces ERROR_UNKNOWN_DEVICE.
            assertReply(ErrorCode.ERROR_UNKNOWN_DEVICE, TestServer.identify(socket, 0, old, "SERIAL-OF-17-BYTES"));
        }
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            TestServer.identify(socket, 0, assigned.getRomheader(), serial);
            // Asking with the header of the very firmware on offer gives ERROR_SAME_VERSION.
            assertReply(ErrorCode.ERROR_SAME_VERSION, TestServer.exchange(socket, TestServer.ASK_FOR_FIRMWARE, 0, assigned.getRomheader()));
        }
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            // Language 0 (LanguageDefinitions gives "PL" for it) does not match the English
            // firmware assigned to this device.
            byte[] polish = TestServer.header(GPRS_T1, 0, "100001", "20250101");
            TestServer.identify(socket, 0, polish, serial + "P");
            assertReply(ErrorCode.ERROR_INVALID_LANGUAGE_VERSION, TestServer.exchange(socket, TestServer.ASK_FOR_FIRMWARE, 0, polish));
        }
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            assertEquals(FrameType.FRAME_OK.ordinal(), TestServer.identify(socket, FrameClass.FLAG_AUTOMATIC, old, serial)[0]);
            assertEquals(FrameType.FRAME_ASK_FOR_FIRMWARE.ordinal(), TestServer.exchange(socket, TestServer.ASK_FOR_FIRMWARE, 0, old)[0]);
            // The payload is a big-endian 4-byte offset and 2-byte length, as in Device.update:
            // offset 0x1000 = 4096 and length 128. That lies past the 1024-byte padded image, so
            // the area is not found.
            byte[] pastTheImage = {0, 0, 0x10, 0, 0, (byte) 128};
            assertReply(ErrorCode.ERROR_REQUESTED_AREA_NOT_FOUND, TestServer.exchange(socket, TestServer.DATA_TRANSFER, 0, pastTheImage));
        }
    }

    @Test
    public void aFrameSplitAcrossSegmentsIsReadWhole() throws Exception {
        byte[] header = TestServer.header(GPRS_T1, ENGLISH, "100001", "20250101");
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            // Turning off Nagle's algorithm and sleeping between writes makes the frame more
            // likely to reach the server in separate pieces.
            socket.setTcpNoDelay(true);
            OutputStream out = socket.getOutputStream();
            // Magic "sou1", frame type and flags 0, then the length bytes follow in the next
            // write, splitting the frame header.
            out.write(new byte[]{'s', 'o', 'u', '1', TestServer.IDENTIFY, 0});
            out.flush();
            Thread.sleep(300);
            // Length 66 = the 64-byte ISP header plus the 2-byte serial "S2".
            out.write(new byte[]{0, 66});
            out.write(header, 0, 32);
            out.flush();
            Thread.sleep(300);
            out.write(header, 32, 32);
            out.write(new byte[]{'S', '2'});
            // The timeout fails the test instead of hanging it if the server keeps waiting for the
            // rest of the frame.
            socket.setSoTimeout(10000);
            byte[] reply = new byte[8];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            // Only the 8-byte reply header is read; as in Device.ask, byte 4 holds the frame type.
            assertEquals(FrameType.FRAME_OK.ordinal(), reply[4]);
        }
    }

    /**
     * An error reply is compared as exactly two bytes: the FRAME_ERROR type followed by the error
     * code.
     */
    private static void assertReply(ErrorCode expected, byte[] reply) {
        assertArrayEquals(new byte[]{(byte) FrameType.FRAME_ERROR.ordinal(), (byte) expected.ordinal()}, reply);
    }
}
