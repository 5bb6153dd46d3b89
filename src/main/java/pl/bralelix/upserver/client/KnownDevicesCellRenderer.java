/*
 * Renders cells of the known-devices table according to the runtime type of each value. A null
 * value shows a dash placeholder. Strings and integers go straight to one shared
 * DefaultTableCellRenderer. Dates are first formatted as text. ConnectionStatus values become a
 * small flat LED. Any other type falls back to the default renderer.
 */
package pl.bralelix.upserver.client;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.bralelix.beans.controls.Led;
import pl.bralelix.beans.controls.led.LedState;
import pl.bralelix.upserver.shared.ConnectionStatus;

public class KnownDevicesCellRenderer implements TableCellRenderer {

    private static final String EMPTY_VALUE = "----";
    private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    /**
     * Pattern puts the clock time first and the day-month-year date second, so a Date renders as
     * "HH:mm:ss dd-MM-yyyy". The formatter is static, so every renderer instance shares it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    private final ConnectionCellRenderer connectionRenderer = new ConnectionCellRenderer();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (null == value) {
            // The placeholder is passed as the cell value, so it is drawn like ordinary text with
            // the normal selection and focus colours.
            return defaultRenderer.getTableCellRendererComponent(table, EMPTY_VALUE, isSelected, hasFocus, row, column);
        }
        if (value instanceof String) {
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        if (value instanceof Integer) {
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        }
        if (value instanceof Date) {
            Date date = (Date) value;
            return defaultRenderer.getTableCellRendererComponent(table, sdf.format(date), isSelected, hasFocus, row, column);
        }
        if (value instanceof ConnectionStatus) {
            ConnectionStatus status = (ConnectionStatus) value;
            // Only the constant's name reaches the LED renderer, which uses it as the key of the
            // state to show.
            return connectionRenderer.getTableCellRendererComponent(table, status.name(), isSelected, hasFocus, row, column);
        }
        return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * Builds a new 16 by 16 Led on every call, with two states: green keyed "CON" and red keyed
     * "DIS". It ignores the selection and focus flags.
     */
    private class ConnectionCellRenderer implements TableCellRenderer {

        private static final int CONNECTION_INDICATOR_SIZE = 16;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Led led = new Led();
            LedState connected = new LedState("CON", "connected", Color.GREEN);
            LedState disconnected = new LedState("DIS", "disconnected", Color.RED);
            led.setStates(Arrays.asList(connected, disconnected));
            led.setFlat(true);
            led.setSize(CONNECTION_INDICATOR_SIZE, CONNECTION_INDICATOR_SIZE);
            // The value must be a String, or the cast throws; the outer renderer only ever passes
            // an enum name here.
            led.setCurrentState((String) value);
            return led;
        }
    }
}
