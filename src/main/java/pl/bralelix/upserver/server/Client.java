/*
 * Interprets the frames that one connected device sends during a firmware update, builds the reply
 * to each and records progress in the firmware database. handleFrame dispatches by frame type. An
 * identify frame has to come first, because it sets the device field that the firmware request,
 * data transfer and flash-ready handlers require. The firmware request sets firmwareToSend, which
 * data transfer and CRC checking then read. State changes go through updateState, which does
 * nothing until a device is known, and a null return means there is no reply to send.
 */
package pl.bralelix.upserver.server;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.upserver.server.db.FirmwareDbConnection;
import pl.bralelix.upserver.server.db.FirmwareDbFactory;
import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.KnownDeviceState;
import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.Firmware;
import pl.bralelix.upserver.shared.tables.KnownDevice;

/**
 * Klasa służąca do odebrania, interpretowania i odsyłania ramek z danymi do
 * klienta.
 */
public class Client {

    private int uniqueId = -1;
    /**
     * Stays null until identification succeeds; the firmware request, data transfer and
     * flash-ready handlers refuse frames while it is null.
     */
    private KnownDevice device = null;
    private FirmwareDbConnection dbConn = null;
    private String ip = null;
    /**
     * Chosen by onAskForFirmware and served by onDataTransfer and onCheckCrc; every firmware
     * request replaces it.
     */
    private Firmware firmwareToSend = null;
    /**
     * When false, identify frames that carry FLAG_AUTOMATIC are refused before any database
     * lookup.
     */
    private boolean acceptAutomatic = false;

    /**
     * @param clientId Numer identyfikacyjny klienta z puli klientów dla danego serwera
     * @param ipaddr Adres IP połączonego klienta
     * @param acceptAutomatic Czy akceptować zapytania automatyczne
     * @throws Exception
     */
    Client(int clientId, String ipaddr, boolean acceptAutomatic) throws Exception {

        uniqueId = clientId;
        ip = ipaddr;
        // Each client gets its own database connection; if this throws, ClientHandler closes the
        // socket and never starts the loop.
        dbConn = FirmwareDbFactory.getFirmwaredbConn();
        this.acceptAutomatic = acceptAutomatic;
    }

    /**
     * Metoda służąca do inerpretacji ramki.
     *
     * @param Ramka danych klasy FrameClass
     * @return frame Ramka z odpowiedzią na odebrane dane
     */
    FrameClass handleFrame(final FrameClass frame) {

        byte[] payload = frame.getPayload();

        // Every type gets a reply frame except start-flashing and success-flashed, which only
        // record a state and return null.
        switch (frame.getFrameType()) {

            case FRAME_IDENTIFY:
                // bit 2 we flagach oznacza zapytanie automatyczne
                if ((!acceptAutomatic) && ((frame.getFlags() & FrameClass.FLAG_AUTOMATIC) != 0)) {
                    ServerLogger.printf("Automatyczne zapytanie odrzucone z adresu: %s", ip);
                    return FrameClass.getErrorFrame(ErrorCode.ERROR_AUTO_FORBIDEN);
                }
                return onIdentify(payload);

            case FRAME_ASK_FOR_FIRMWARE:
                return onAskForFirmware(payload);

            case FRAME_DATA_TRANSFER:
                return onDataTransfer(payload);

            case FRAME_CHECK_CRC32:
                return onCheckCrc(payload);

            case FRAME_FLASH_READY:
                return onFlashReady(payload);

            case FRAME_START_FLASHING:
                // A null reply makes ClientHandler leave its loop and close the connection, so
                // these frames end the session.
                updateState(KnownDeviceState.FLASHING);
                return null;

            case FRAME_SUCCESS_FLASHED:
                updateState(KnownDeviceState.FLASHED);
                return null;

            default:
                // An unrecognised type resets the device to IDLE before the error is returned.
                updateState(KnownDeviceState.IDLE);
                return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }

    }

    public void notifyDisconnected() {
        // Before identification there is no database record to mark, so disconnecting does
        // nothing; SQL errors are only logged.
        if (device == null) {
            return;
        }
        try {
            dbConn.updateKnownDeviceColumn(device.getId(), "connection_status", "DIS");
        } catch (SQLException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public KnownDevice getDevice() {
        return device;
    }

    /**
     * Metoda służąca rozpoznaniu urządzenia.
     *
     * @param Tablica bajtów
     * @return frame Ramka z odpowiedzią
     */
    private FrameClass onIdentify(byte[] payload) {

        // The first 64 bytes are the ISP header and any remaining bytes are the serial number; a
        // shorter payload falls through to the unknown-device error.
        if (payload.length >= 64) {

            try {
                Device d = null;
                // A header whose device id has no Device row leaves d null and ends in the
                // unknown-device error; an SQLException is caught below and gives the same result.
                IspHeader frh = IspHeaderFactory.getIspHeader(Arrays.copyOfRange(payload, 0, 64));
                if (frh != null) {
                    d = dbConn.getDeviceById(frh.getDevId());
                }

                if (d != null) {
                    // A temporary KnownDevice with id -1 carries the header and serial until the
                    // record that touchKnownDevice returns replaces it.
                    device = new KnownDevice(-1, d, ip, null, null, null);

                    if ((device != null) && (!"CON".equals(device.getConnectionStatus()))) {
                        try {
                            dbConn.updateKnownDeviceColumn(device.getId(),
                                    "connection_status", "CON");
                        } catch (SQLException ex) {
                            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                        }
                    }
                    device.setCurrentRomheader(frh.getRawHeader());
                    // A remainder of up to 16 bytes becomes the serial, so a 72-byte payload gives
                    // an 8-byte serial; a longer remainder is only logged and setSerial is not
                    // called.
                    if (payload.length - 64 <= 16) {
                        byte[] serial = new byte[payload.length - 64];
                        System.arraycopy(payload, 64, serial, 0, serial.length);
                        device.setSerial(serial);
                    } else {
                        ServerLogger.printf("Niepoprawna długość numeru seryjnego %d <= 16", payload.length - 64);
                    }

                    if (device != null) {
                        // The returned record replaces the temporary one; when it is null the
                        // device is refused as unknown.
                        device = dbConn.touchKnownDevice(ip, device.getSerial(), device.getDevId(), frh);
                        if (device == null) {
                            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN_DEVICE);
                        }
                        if (!"CON".equals(device.getConnectionStatus())) {
                            try {
                                dbConn.updateKnownDeviceColumn(device.getId(), "connection_status", "CON");
                            } catch (SQLException ex) {
                                Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        // Only records with a non-zero updater flag are accepted with an OK frame;
                        // otherwise the method falls through to the unknown-device error, though
                        // the device field stays set.
                        if (device.getUpdaterOn() != 0) {
                            updateState(KnownDeviceState.IDENTYFYING);
                            return FrameClass.getOKFrame();
                        }
                    }
                }
            } catch (SQLException ex) {
                ServerLogger.printf("Podłączenie nieznanego urzadzenia.");
            }
        }
        return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN_DEVICE);
    }

    /**
     * Metoda służąca do obsłużenia żądania wysłaniu oprogramowania na
     * urządzenie.
     *
     * @param Tablica bajtów
     * @return frame Ramka z odpowiedzią
     */
    private FrameClass onAskForFirmware(byte[] payload) {
        // Identification must come first.
        if (device == null) {
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN_DEVICE);
        }
        // The header sent with this request and the header stored at identification each serve as
        // a source for the language used in the default firmware lookup.
        IspHeader deviceRomHeader = IspHeaderFactory.getIspHeader(payload);
        IspHeader dbRomHeader = IspHeaderFactory.getIspHeader(device.getCurrentRomheader());

        try {
            // Firmware is chosen in this order: the device's desired firmware, then the default
            // for the request header's language, then the default for the stored header's
            // language.
            firmwareToSend = dbConn.getDesiredFirmwareForDevice(device, true);

            if ((firmwareToSend == null) && (deviceRomHeader != null)) {
                firmwareToSend = dbConn.getDefaultFirmwareForDevice(device, true, deviceRomHeader.getLanguage());
            }

            if ((firmwareToSend == null) && (dbRomHeader != null)) {
                firmwareToSend = dbConn.getDefaultFirmwareForDevice(device, true, dbRomHeader.getLanguage());
            }
            
            if (firmwareToSend == null) {
                updateState(KnownDeviceState.IDLE);
                return FrameClass.getErrorFrame(ErrorCode.ERROR_INVALID_LANGUAGE_VERSION);
            }

            // If the chosen image's header equals the one the device reported at identification,
            // nothing needs sending, so the state goes back to IDLE and a same-version error is
            // returned.
            if ((dbRomHeader != null) && (Arrays.equals(firmwareToSend.getRomheader(), dbRomHeader.getRawHeader()))) {
                updateState(KnownDeviceState.IDLE);
                return FrameClass.getErrorFrame(ErrorCode.ERROR_SAME_VERSION);
            }

            return FrameClass.getFirmwareAskFrame(firmwareToSend);

        } catch (SQLException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
    }

    /**
     * Metoda służąca do wysłania danych między serwerem a urządzenim.
     *
     * @param Tablica bajtów
     * @return frame Ramka z odpowiedzią
     */
    private FrameClass onDataTransfer(byte[] payload) {
        // The payload must hold a 4-byte offset and a 2-byte length, and a firmware must already
        // have been chosen by a firmware request.
        if ((payload == null) || (payload.length < 6) || (device == null) || (firmwareToSend == null)) {
            return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
        }
        // Both fields are big-endian, so the bytes 00 00 01 00 00 80 ask for 128 bytes starting at
        // offset 256.
        int offset = ((payload[0] & 0xff) << 24 | (payload[1] & 0xff) << 16 | (payload[2] & 0xff) << 8 | payload[3] & 0xff);
        int length = ((payload[4] & 0xff) << 8 | payload[5] & 0xff);

        // Clearing the top bit keeps the offset non-negative.
        offset &= 0x7FFFFFFF;

        // Progress is a percentage plus one, so the first request reports 1; offset 512 of a
        // 1024-byte image gives 512*100/1024+1 = 51.
        int progress = ((offset * 100) / firmwareToSend.getFlash().length) + 1;

        // A request at offset 0 starts a download, so last_download_start is written; a failure
        // there is logged and the transfer carries on.
        if (offset == 0) {
            try {
                dbConn.updateKnownDeviceColumn(device.getId(), "last_download_start", null);
            } catch (SQLException ex) {
                Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        updateState(KnownDeviceState.DOWNLOADING, progress);

        // A null page from getFlashPart becomes the area-not-found error; the reply carries the
        // page's own length, not the length that was requested.
        byte[] programPage = firmwareToSend.getFlashPart(offset, length);
        if (programPage != null) {
            return FrameClass.getDataTransferFrame(programPage, offset, programPage.length);
        }

        return FrameClass.getErrorFrame(ErrorCode.ERROR_REQUESTED_AREA_NOT_FOUND);
    }

    /**
     * Metoda służąca do wysłania sumy kontrolnej danych do urządzenia.
     *
     * @param Tablica bajtów
     * @return frame Ramka z odpowiedzią
     */
    private FrameClass onCheckCrc(byte[] crc32) {
        // Both checksums are logged. The state moves to CRC_CHECKING at 100 only when they match,
        // but the server's checksum is sent back in either case.
        if (firmwareToSend != null) {
            ServerLogger.printByteArray(crc32);
            ServerLogger.printf(" - Remote");
            ServerLogger.printByteArray(firmwareToSend.getCRC32());
            ServerLogger.printf(" - Server");

            if (Arrays.equals(crc32, firmwareToSend.getCRC32())) {
                updateState(KnownDeviceState.CRC_CHECKING, 100);
            }

            return FrameClass.getCheckCRC32Frame(firmwareToSend.getCRC32());
        }
        return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
    }

    /**
     * Metoda służąca do odebrania ramki gotowości do wysłania oprogramowania.
     *
     * @param Tablica bajtów
     * @return frame Ramka z odpowiedzią
     */
    private FrameClass onFlashReady(byte[] flash_rdy) {
        // A positive first byte signals readiness; bytes 1 to 64 hold the header of the image the
        // device now holds, and copyOfRange pads a shorter payload with zeros.
        if ((flash_rdy != null) && (flash_rdy.length > 0) && (flash_rdy[0] > 0) && (device != null)) {
            byte[] rdyrom = Arrays.copyOfRange(flash_rdy, 1, 65);
            IspHeader frh = IspHeaderFactory.getIspHeader(rdyrom);
            Firmware f = null;

            try {
                // The desired firmware is looked up with false here, unlike the true used in
                // onAskForFirmware; if there is none, the default for the stored header's language
                // is used.
                f = dbConn.getDesiredFirmwareForDevice(device, false);

                if (f == null) {
                    IspHeader devrom = IspHeaderFactory.getIspHeader(device.getCurrentRomheader());
                    if (devrom != null) {
                        f = dbConn.getDefaultFirmwareForDevice(device, true, devrom.getLanguage());
                    }
                }

            } catch (SQLException ex) {
                Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }

            // Missing firmware, an unreadable header or a header that differs from the expected
            // image resets the device to IDLE with progress 0 and reports a version mismatch.
            if ((f == null) || (frh == null) || (Arrays.equals(frh.getRawHeader(), f.getRomheader()) == false)) {
                try {
                    dbConn.updateKnownDeviceStatus(device.getId(), KnownDeviceState.IDLE, 0);
                } catch (SQLException ex) {
                    Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                }
                return FrameClass.getErrorFrame(ErrorCode.ERROR_FLASH_VERSION_MISMATCH);
            }

            try {
                // On a match the device is marked READY and its record is reloaded; if the reload
                // returns null the reply is the unknown error, while an SQL error keeps the old
                // record and still gives OK.
                dbConn.updateKnownDeviceStatus(device.getId(), KnownDeviceState.READY, 0);
                device = dbConn.touchKnownDevice(ip, device.getSerial(), device.getDevId(), IspHeaderFactory.getIspHeader(device.getCurrentRomheader()));
            } catch (SQLException ex) {
                Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }

            if (device != null) {
                return FrameClass.getOKFrame();
            }
        }

        return FrameClass.getErrorFrame(ErrorCode.ERROR_UNKNOWN);
    }

    /**
     * Metoda służąca do zaktualizowania statusu urządzenia.
     *
     * @param Status oprogramowania
     */
    private void updateState(KnownDeviceState state) {
        // State changes without progress record progress 0.
        updateState(state, 0);
    }

    /**
     * Metoda służąca do aktualizowania statusu wysyłania aktualizacji danych do
     * urządzenia.
     *
     * @param Status oprogramowania
     * @param Wskaźnik postępu wysyłania aktualizacji
     */
    private void updateState(KnownDeviceState state, int progress) {
        // Before identification there is no record, so the state change is dropped; database
        // errors are logged and never affect the reply.
        if (device == null) {
            return;
        }
        try {
            dbConn.updateKnownDeviceStatus(device.getId(), state, progress);
        } catch (SQLException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
}
