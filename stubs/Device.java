/*
 * Stand-in for a device (an alarm panel or a GSM/GPRS module) and for the maker's firmware files.
 * It is not part of the server or of the admin client: a device can't be had here, so this
 * single source file talks the server's "sou1" frame protocol as a device being updated, and
 * writes firmware files in the format the admin client's add-firmwares dialog reads.
 *
 *   java stubs/Device.java firmware FILE DEV_ID LANGUAGE VERSION DATE SIZE
 *   java stubs/Device.java update HOST PORT DEV_ID LANGUAGE VERSION DATE SERIAL [auto]
 *
 * VERSION is "Mmmbbb" with DATE "yyyyMMdd" (ISP header v6), or "M.mm" with DATE "yyyy-MM-dd" (v5).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Device {

    private static final String[] FRAME_TYPES = {"OK", "ERROR", "IDENTIFY", "ASK_FOR_FIRMWARE", "DATA_TRANSFER",
        "CHECK_CRC32", "FLASH_READY", "START_FLASHING", "SUCCESS_FLASHED"};
    private static final String[] ERROR_CODES = {"ERROR_UNKNOWN", "ERROR_UNKNOWN_DEVICE", "ERROR_FLASH_HOLDED",
        "ERROR_FLASH_VERSION_MISMATCH", "ERROR_AUTO_FORBIDEN", "ERROR_SAME_VERSION", "ERROR_INVALID_LANGUAGE_VERSION",
        "ERROR_DEVICE_FIRMWARE_NEWER", "ERROR_REQUESTED_AREA_NOT_FOUND"};
    private static final int OK = 0, ERROR = 1, IDENTIFY = 2, ASK_FOR_FIRMWARE = 3, DATA_TRANSFER = 4,
            CHECK_CRC32 = 5, FLASH_READY = 6, START_FLASHING = 7, SUCCESS_FLASHED = 8;
    private static final int FLAG_AUTOMATIC = 2;
    private static final int CHUNK = 128;
    private static final int PAGE_SIZE = 256;

    public static void main(String[] args) throws IOException {
        if (args.length == 7 && args[0].equals("firmware")) {
            writeFirmware(args[1], header(Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4], args[5]),
                    Integer.parseInt(args[6]));
        } else if (args.length >= 8 && args[0].equals("update")) {
            byte[] header = header(Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5], args[6]);
            boolean automatic = args.length > 8 && args[8].equals("auto");
            System.exit(update(args[1], Integer.parseInt(args[2]), header, args[7].getBytes(StandardCharsets.US_ASCII), automatic) ? 0 : 1);
        } else {
            System.err.println("usage: java stubs/Device.java firmware FILE DEV_ID LANGUAGE VERSION DATE SIZE");
            System.err.println("       java stubs/Device.java update HOST PORT DEV_ID LANGUAGE VERSION DATE SERIAL [auto]");
            System.exit(2);
        }
    }

    /** The 64-byte ISP header a device holds for its firmware. */
    static byte[] header(int devId, int language, String version, String date) {
        byte[] h = new byte[64];
        boolean v5 = version.length() == 4;
        h[0] = (byte) (v5 ? 5 : 6);
        h[1] = (byte) language;
        h[2] = (byte) (devId >> 8);
        h[3] = (byte) devId;
        put(h, 4, version);
        if (v5) {
            put(h, 9, date);
            h[19] = ' ';
        } else {
            put(h, 10, date);
        }
        put(h, v5 ? 20 : 18, "Stand-in firmware " + version);
        return h;
    }

    private static void put(byte[] to, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, to, at, b.length);
    }

    /** A firmware file: the image, then the 80-byte coded header (flash size, page size, ISP header). */
    static void writeFirmware(String file, byte[] header, int size) throws IOException {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 31 + header[3]);
        }
        byte[] gcd = new byte[80];
        int[] sizes = {size >> 24, size >> 16, size >> 8, size, PAGE_SIZE >> 8, PAGE_SIZE};
        for (int i = 0; i < sizes.length; i++) {
            gcd[10 + i] = (byte) sizes[i];
        }
        System.arraycopy(header, 0, gcd, 16, 64);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
            out.write(code(gcd));
        }
        System.out.println("written " + file);
    }

    /** The inverse of the admin client's decoding of the header. */
    private static byte[] code(byte[] plain) {
        byte[] coded = new byte[plain.length];
        int previous = 133;
        for (int i = 0; i < plain.length; i++) {
            int t = (plain[i] + i) & 0xff;
            t = ((t >>> 5) | (t << 3)) & 0xff;
            coded[i] = (byte) (t + previous);
            previous = coded[i];
        }
        return coded;
    }

    /** One update: download the firmware the server offers, flash it, restart and report success. */
    static boolean update(String host, int port, byte[] header, byte[] serial, boolean automatic) throws IOException {
        byte[] newHeader;
        try (Socket socket = new Socket(host, port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (ask(in, out, IDENTIFY, automatic ? FLAG_AUTOMATIC : 0, concat(header, serial)) == null) {
                return false;
            }
            byte[] offer = ask(in, out, ASK_FOR_FIRMWARE, 0, header);
            if (offer == null) {
                return false;
            }
            newHeader = Arrays.copyOf(offer, 64);
            int fileSize = readInt(offer, 64);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            while (image.size() < fileSize) {
                int length = Math.min(CHUNK, fileSize - image.size());
                int offset = image.size();
                byte[] page = ask(in, out, DATA_TRANSFER, 0, new byte[]{(byte) (offset >> 24), (byte) (offset >> 16),
                    (byte) (offset >> 8), (byte) offset, (byte) (length >> 8), (byte) length});
                if (page == null) {
                    return false;
                }
                image.write(page, 6, page.length - 6);
            }
            CRC32 crc = new CRC32();
            crc.update(image.toByteArray());
            long value = crc.getValue();
            byte[] crcBytes = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
            byte[] serverCrc = ask(in, out, CHECK_CRC32, 0, crcBytes);
            if (serverCrc == null || !Arrays.equals(serverCrc, crcBytes)) {
                System.out.println("CRC mismatch");
                return false;
            }
            if (ask(in, out, FLASH_READY, 0, concat(new byte[]{1}, newHeader)) == null) {
                return false;
            }
            ask(in, out, START_FLASHING, 0, new byte[0]);
        }
        System.out.println("flashing and restarting with firmware " + new String(newHeader, 4, 6, StandardCharsets.ISO_8859_1).trim());
        try (Socket socket = new Socket(host, port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (ask(in, out, IDENTIFY, 0, concat(newHeader, serial)) == null) {
                return false;
            }
            ask(in, out, SUCCESS_FLASHED, 0, new byte[0]);
        }
        return true;
    }

    /**
     * Sends a frame and reads the reply.
     *
     * @return the reply's payload; null for an error reply
     */
    private static byte[] ask(DataInputStream in, DataOutputStream out, int type, int flags, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write("sou1".getBytes(StandardCharsets.US_ASCII));
        frame.write(new byte[]{(byte) type, (byte) flags, (byte) (payload.length >> 8), (byte) payload.length});
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
        try {
            byte[] head = new byte[8];
            in.readFully(head);
            byte[] reply = new byte[(head[6] & 0xff) << 8 | (head[7] & 0xff)];
            in.readFully(reply);
            if (head[4] == ERROR) {
                System.out.println(FRAME_TYPES[type] + " -> ERROR " + ERROR_CODES[reply[0]]);
                return null;
            }
            if (type != DATA_TRANSFER) {
                System.out.println(FRAME_TYPES[type] + " -> " + FRAME_TYPES[head[4]]);
            }
            return reply;
        } catch (EOFException ex) {
            System.out.println(FRAME_TYPES[type] + " -> connection closed");
            return new byte[0];
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
