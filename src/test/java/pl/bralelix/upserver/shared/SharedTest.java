package pl.bralelix.upserver.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.Test;

import pl.bralelix.upserver.TestServer;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;

public class SharedTest {

    @Test
    public void ispHeadersOfBothKindsAreRead() {
        IspHeader v6 = IspHeaderFactory.getIspHeader(TestServer.header(131, 0, "102003", "20261201"));
        assertEquals(131, v6.getDevId());
        assertEquals("PL", v6.getLanguageCode());
        assertEquals("1.02.003", v6.getVersionString());
        assertEquals("2026-12-01", v6.getDateString());
        assertEquals("test firmware", v6.getDescription());

        byte[] raw = new byte[64];
        byte[] text = "\u0005\u0001\u0000\u001d1.02\u00002026-12-01 VERSA".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, raw, 0, text.length);
        IspHeader v5 = IspHeaderFactory.getIspHeader(raw);
        assertEquals(29, v5.getDevId());
        assertEquals("English", v5.getLanguageName());
        assertEquals("1.02", v5.getVersionString());
        assertEquals("2026-12-01", v5.getDateString());
        assertEquals("VERSA", v5.getDescription());
    }

    @Test
    public void noHeaderForAnUnknownKindAShortHeaderOrABadDate() {
        byte[] header = TestServer.header(131, 0, "102003", "20261201");
        header[0] = 7;
        assertNull(IspHeaderFactory.getIspHeader(header));
        assertNull(IspHeaderFactory.getIspHeader(Arrays.copyOf(TestServer.header(131, 0, "102003", "20261201"), 63)));
        assertNull(IspHeaderFactory.getIspHeader(null));
        assertNull(IspHeaderFactory.getIspHeader(TestServer.header(131, 0, "102003", "2026XX01")));
    }

    @Test
    public void versionsAreOrderedByNumbersThenDate() throws Exception {
        Version v1 = new Version("102003", "Mmmbbb", "20261201", "yyyyMMdd");
        assertTrue(v1.compareTo(new Version("102004", "Mmmbbb", "20200101", "yyyyMMdd")) < 0);
        assertTrue(v1.compareTo(new Version("099999", "Mmmbbb", "20270101", "yyyyMMdd")) > 0);
        assertTrue(v1.compareTo(new Version("102003", "Mmmbbb", "20261202", "yyyyMMdd")) < 0);
        assertEquals(0, v1.compareTo(new Version("1.02.003", "M.mm.bbb", "2026-12-01", "yyyy-MM-dd")));
    }

    @Test(expected = InvalidArgumentException.class)
    public void aVersionNotInItsFormatIsRefused() throws Exception {
        new Version("1-02", "M.mm", null, null);
    }

    @Test
    public void languageAndStateTexts() {
        assertEquals("EN", LanguageDefinitions.getLangCode(1));
        assertEquals("Bulgarian", LanguageDefinitions.getLangName(24));
        assertEquals("Unknown", LanguageDefinitions.getLangName(99));
        assertEquals(KnownDeviceState.FLASHED, KnownDeviceState.get(6));
        assertEquals("Flashed", KnownDeviceState.FLASHED.getText());
    }

    @Test(expected = InternalError.class)
    public void anUnknownStateCodeIsAnError() {
        KnownDeviceState.get(42);
    }

    @Test
    public void firmwareIsPaddedToPagesCheckedAndCutIntoParts() {
        Firmware firmware = TestServer.firmware(29, 1, "102003", 1000);
        byte[] flash = firmware.getFlash();
        assertEquals(1024, flash.length);
        assertEquals((byte) 0xff, flash[1023]);
        CRC32 crc = new CRC32();
        crc.update(flash);
        long value = crc.getValue();
        assertArrayEquals(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, firmware.getCRC32());
        assertEquals("1.02.003 2026-12-01 EN", firmware.getHashName());

        assertEquals(256, firmware.getFlashPart(0, 256).length);
        assertEquals(24, firmware.getFlashPart(1000, 256).length);
        assertNull(firmware.getFlashPart(4096, 256));
        assertEquals(512, TestServer.firmware(29, 1, "102003", 512).getFlash().length);
        assertEquals(1024, new Firmware(0, firmware.getRomheader(), new byte[1000], 4096, 512).getFlash().length);
    }

    @Test
    public void firmwareOfADatabaseRowOrOfSetters() throws Exception {
        byte[] header = TestServer.header(29, 1, "102003", "20261201");
        Firmware row = new Firmware(5, 29, new SerialBlob(new byte[256]), header, 256, 4096);
        assertEquals("1.02.003 2026-12-01 EN", row.toString());
        assertEquals(4, row.getCRC32().length);
        Firmware set = new Firmware();
        set.setRomheader(header);
        assertEquals("1.02.003", set.getVersionString());
    }

    @Test
    public void knownDevicesSeenAloneAreEqual() {
        Device gsm = new Device(30, "GSM-4 LEON-G100", 0, 1);
        assertTrue(new KnownDevice(1, gsm, "127.0.0.1", null, "S1".getBytes(), null).equals(new KnownDevice(1, gsm, "127.0.0.1", null, "S1".getBytes(), null)));
    }
}
