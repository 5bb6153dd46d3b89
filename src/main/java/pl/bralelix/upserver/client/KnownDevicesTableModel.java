/*
 * Table model that shows KnownDevice records, kept in a HashList keyed by device id, whose
 * positions serve as model row indices. refresh merges a fresh list of devices into the model and
 * fires insert, update or delete events for the affected rows. getValueAt derives the display
 * value of each of the ten columns. Device type is resolved over RMI through RemoteDbConnection,
 * and version text comes from decoding the ROM header with IspHeaderFactory. The selection helpers
 * convert a JTable's view row indices into model indices, so they stay correct when the table is
 * sorted or filtered.
 */
package pl.bralelix.upserver.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

import pl.bralelix.upserver.shared.ConnectionStatus;
import pl.bralelix.upserver.shared.IspHeader;
import pl.bralelix.upserver.shared.IspHeaderFactory;
import pl.bralelix.upserver.shared.KnownDeviceState;
import pl.bralelix.upserver.shared.tables.KnownDevice;
import pl.bralelix.util.collections.HashList;

public class KnownDevicesTableModel extends AbstractTableModel {

    /**
     * Keyed by KnownDevice.getId(); refresh relies on that key to match incoming devices with
     * existing rows.
     */
    protected HashList<Integer, KnownDevice> dataModel;
    /**
     * Column indices must follow the order of the labels in COLUMNS.
     */
    private static final int NO_COLUMN = 0;
    private static final int TYPE_COLUMN = 1;
    private static final int SERIAL_COLUMN = 2;
    private static final int VERSION_COLUMN = 3;
    private static final int STATUS_COLUMN = 4;
    private static final int DOWNLOAD_START_COLUMN = 5;
    private static final int UPDATE_START_COLUMN = 6;
    private static final int LAST_UPDATE_COLUMN = 7;
    private static final int UPDATES_COLUMN = 8;
    private static final int ONLINE_COLUMN = 9;    
    /**
     * Header labels come from the NetBundle resources; the last, online-indicator column has an
     * empty header.
     */
    private static final String[] COLUMNS = {NbBundle.getMessage(KnownDevicesTableModel.class, "table.LP"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.Typ"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.name.serial.no"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.version"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.status"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.download.start"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.update.start"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.last.update"),
        NbBundle.getMessage(KnownDevicesTableModel.class, "table.updates"),
        ""
    };

    public KnownDevicesTableModel() {
        dataModel = new HashList<>();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMNS[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // UPDATES_COLUMN is declared Boolean, so JTable's default Boolean renderer draws it as a
        // check box. Every other column is declared String.
        switch (columnIndex) {
            case NO_COLUMN:
                return Integer.class;

            case TYPE_COLUMN:
            case SERIAL_COLUMN:
            case VERSION_COLUMN:
            case STATUS_COLUMN:
            case LAST_UPDATE_COLUMN:
            case DOWNLOAD_START_COLUMN:
            case UPDATE_START_COLUMN:
            case ONLINE_COLUMN:                
                return String.class;
                
            case UPDATES_COLUMN:
                return Boolean.class;            
                
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The table is read-only; all changes arrive through refresh.
        return false;
    }

    @Override
    public int getRowCount() {
        return dataModel.size();
    }
    
    public void refresh(List<KnownDevice> elements) {        
        // Starts out holding every current device; each one matched by the incoming list is taken
        // out, and whatever is left over is deleted after the loop.
        List<KnownDevice> toRemoveList = dataModel.getValues();
        for (KnownDevice element : elements) {
            // A non-null result is treated as the entry previously stored under that id, meaning
            // this is an update rather than an insert.
            KnownDevice put = dataModel.put(element.getId(), element);
            // The row is read after the put, so an inserted device reports its new position.
            int row = dataModel.indexOf(element.getId());
            if (put != null) {                
                // Matches by identity against the object that was replaced, not by equals.
                toRemoveList.removeIf(kd -> kd == put);
                super.fireTableRowsUpdated(row, row);
            } else {                
                super.fireTableRowsInserted(row, row);
            }
        }
        for (KnownDevice toRemove : toRemoveList) {            
            // The index is looked up by id for each device, rather than collected beforehand, so
            // it reflects the list after the earlier removals in this loop.
            int row = dataModel.indexOf(toRemove.getId());
            dataModel.remove(row);
            super.fireTableRowsDeleted(row, row);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        KnownDevice device = dataModel.get(rowIndex);
        switch (columnIndex) {
            case NO_COLUMN:
                // Ordinal is 1-based, so model row 0 shows 1. It follows model order, not the
                // sorted view.
                return rowIndex + 1;
                
            case TYPE_COLUMN:
                String typeString = null;
                // Without a ROM header the cell is null, which the cell renderer shows as "----".
                if (null != device.getCurrentRomheader()) {
                    IspHeader rhi = IspHeaderFactory.getIspHeader(device.getCurrentRomheader());
                    try {
                        // Opens a new RMI registry lookup for each cell read. Any exception
                        // becomes the "unknown" label, including a null stub, a null header or a
                        // null device lookup result, since these throw NullPointerException.
                        typeString = new RemoteDbConnection().getRemDbConn().getDeviceById(rhi.getDevId()).getDescription();
                    } catch (Exception ex) {                        
                        typeString = NbBundle.getMessage(KnownDevicesTableModel.class, "gen.unknown");
                    }

                }
                return typeString;
                
            case SERIAL_COLUMN:
                // The device name wins when it is non-empty; otherwise the cell falls back to
                // getName().
                if (device.getDevName() != null && !device.getDevName().isEmpty()) return device.getDevName();                                    
                return device.getName();
            
            case VERSION_COLUMN:
                String versionString = null;
                if (null != device.getCurrentRomheader()) {
                    IspHeader rhi = IspHeaderFactory.getIspHeader(device.getCurrentRomheader());
                    // A header the factory cannot decode yields null and shows the "unknown"
                    // label.
                    if (null != rhi) {
                        versionString = rhi.getVersionString() + " " + rhi.getDateString();
                    } else versionString = NbBundle.getMessage(KnownDevicesTableModel.class, "gen.unknown");
                }
                return versionString;
                
            case STATUS_COLUMN:                                
                String statusString = null;
                // An unrecognised status code maps to null and leaves the cell empty.
                KnownDeviceState status = KnownDeviceState.get(device.getStatus());
                if (status != null) {
                    // Only these two states carry a percentage: a DOWNLOADING device at progress
                    // 40 shows its state text followed by "(40%)".
                    if (status == KnownDeviceState.DOWNLOADING || status == KnownDeviceState.IDLE) {
                        statusString = status.getText() + "(" + device.getProgress() + "%)";
                    } else {
                        statusString = status.getText();
                    }
                }                
                return statusString;
                
            case DOWNLOAD_START_COLUMN:
                return device.getLastDownloadStart();
            case UPDATE_START_COLUMN:
                return device.getLastUpdateStart();
            case LAST_UPDATE_COLUMN:
                return device.getLastUpdate();
            case UPDATES_COLUMN:
                // The cell is true only when the flag equals exactly 1; any other number gives
                // false.
                return (device.getUpdaterOn().intValue() == 1);
            case ONLINE_COLUMN:
                // Enum.valueOf throws IllegalArgumentException if the stored string is not the
                // exact name of a ConnectionStatus constant.
                return ConnectionStatus.valueOf(device.getConnectionStatus());
            default:
                return "";
        }
    }

    public KnownDevice getSelectedObject(JTable table) {
        int index = table.getSelectedRow();
        // The table reports -1 when nothing is selected, and that case returns null. The view
        // index is then converted to a model index before the lookup.
        if (index < 0 || index > dataModel.size() - 1) {
            return null;
        } else {
            return dataModel.get(table.convertRowIndexToModel(index));
        }
    }

    /**
     * Returns the devices in the order of the selected view rows; an empty selection gives an
     * empty list.
     */
    public ArrayList<KnownDevice> getSelectedObjects(JTable table) {
        int[] indexView = table.getSelectedRows();
        ArrayList<KnownDevice> array = new ArrayList<>();
        int indexModel;
        for (int i = 0; i < indexView.length; i++) {
            indexModel = table.convertRowIndexToModel(indexView[i]);
            array.add(dataModel.get(indexModel));
        }
        return array;
    }

    /**
     * Takes a model index, not a view index, so callers with a sorted table must convert first.
     */
    public KnownDevice getItemAt(int row) {
        return this.dataModel.get(row);
    }
}
