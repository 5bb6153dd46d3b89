/*
 * Tests the known-devices table model: refresh matches rows to devices by id, so it updates, adds
 * and drops rows, and getSelectedObject maps a selected row of a sorted JTable back to its device.
 * Judging by the asserts, column 2 shows a device's name when one is set and its serial otherwise.
 */
package pl.bralelix.upserver.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

import pl.bralelix.upserver.shared.tables.Device;
import pl.bralelix.upserver.shared.tables.KnownDevice;

public class KnownDevicesTableModelTest {

    /**
     * Every device has the same GSM-4 type, so rows differ only by id and serial.
     */
    private static KnownDevice known(int id, String serial) {
        return new KnownDevice(id, new Device(30, "GSM-4 LEON-G100", 0, 1), "127.0.0.1", null, serial.getBytes(), null);
    }

    @Test
    public void refreshInsertsUpdatesAndRemovesRows() {
        KnownDevicesTableModel model = new KnownDevicesTableModel();
        model.refresh(asList(known(1, "A"), known(2, "B"), known(3, "C")));
        assertEquals(3, model.getRowCount());

        KnownDevice renamed = known(2, "B");
        renamed.setDevName("Renamed");
        // Id 1 is missing and its row goes, id 2 is changed and id 4 is new; the rows then follow
        // the order of this list.
        model.refresh(asList(renamed, known(3, "C"), known(4, "D")));

        assertEquals(3, model.getRowCount());
        assertEquals("Renamed", model.getValueAt(0, 2));
        assertEquals("C", model.getValueAt(1, 2));
        assertEquals("D", model.getValueAt(2, 2));
    }

    @Test
    public void theSelectedDeviceIsTheOneOfTheSortedRow() {
        KnownDevicesTableModel model = new KnownDevicesTableModel();
        model.refresh(asList(known(1, "A"), known(2, "B"), known(3, "C")));
        JTable table = new JTable(model);
        TableRowSorter<KnownDevicesTableModel> sorter = new TableRowSorter<>(model);
        // Sorting column 2 descending puts C first, so view row 0 is model row 2, the device with
        // id 3.
        sorter.setSortKeys(asList(new RowSorter.SortKey(2, SortOrder.DESCENDING)));
        table.setRowSorter(sorter);
        table.setRowSelectionInterval(0, 0);

        assertEquals(3, model.getSelectedObject(table).getId());
    }
}
