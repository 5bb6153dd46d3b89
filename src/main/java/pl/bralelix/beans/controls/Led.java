package pl.bralelix.beans.controls;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import pl.bralelix.beans.controls.led.LedState;

/**
 * A round lamp shown in the colour of its current state.
 */
public class Led extends JComponent {

    private List<LedState> states = new ArrayList<>();
    private LedState currentState;
    private boolean flat;

    public void setStates(List<LedState> states) {
        this.states = states;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        repaint();
    }

    /**
     * Shows the state of the given name; with no such state the lamp is grey.
     *
     * @param name Name of a state given in {@link #setStates(java.util.List)}.
     */
    public void setCurrentState(String name) {
        currentState = null;
        for (LedState state : states) {
            if (state.getName().equals(name)) {
                currentState = state;
            }
        }
        setToolTipText(currentState == null ? null : currentState.getDescription());
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = Math.min(getWidth(), getHeight()) - 2;
        int x = (getWidth() - size) / 2;
        int y = (getHeight() - size) / 2;
        Color color = currentState == null ? Color.GRAY : currentState.getColor();
        g2.setColor(color);
        g2.fillOval(x, y, size, size);
        if (!flat) {
            g2.setColor(color.brighter().brighter());
            g2.fillOval(x + size / 4, y + size / 4, size / 3, size / 3);
        }
        g2.setColor(color.darker());
        g2.drawOval(x, y, size, size);
        g2.dispose();
    }
}
