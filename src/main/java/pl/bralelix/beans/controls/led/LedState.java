package pl.bralelix.beans.controls.led;

import java.awt.Color;

/**
 * One state of a {@link pl.bralelix.beans.controls.Led}: its name, a description and the lamp's colour.
 */
public class LedState {

    private final String name;
    private final String description;
    private final Color color;

    public LedState(String name, String description, Color color) {
        this.name = name;
        this.description = description;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Color getColor() {
        return color;
    }
}
