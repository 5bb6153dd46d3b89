package pl.bralelix.upserver.shared;

/**
 * A connection has only these two states, with nothing in between.
 */
public enum ConnectionStatus {
    CON,DIS // Connected, Disconnected
}
