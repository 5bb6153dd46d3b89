/*
 * Starts the server with "-bralelix" and checks that a device identifying with the automatic flag
 * gets a two-byte reply: FRAME_ERROR, then ERROR_AUTO_FORBIDEN.
 */
package pl.bralelix.upserver.server;

import static org.junit.Assert.assertArrayEquals;

import java.net.Socket;

import org.junit.Test;

import pl.bralelix.upserver.TestServer;

public class GlobalServerTest {

    @Test
    public void aGlobalServerRefusesAutomaticRequests() throws Exception {
        TestServer.start("-bralelix");
        try (Socket socket = new Socket("localhost", TestServer.listenPort)) {
            byte[] reply = TestServer.identify(socket, FrameClass.FLAG_AUTOMATIC, TestServer.header(120, 1, "100001", "20250101"), "G1");
            // The first byte is the reply's frame type and the second its one-byte payload.
            assertArrayEquals(new byte[]{(byte) FrameType.FRAME_ERROR.ordinal(), (byte) ErrorCode.ERROR_AUTO_FORBIDEN.ordinal()}, reply);
        }
    }
}
