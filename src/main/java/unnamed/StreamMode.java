package unnamed;

/**
 * How the screens play their tracks, read from the preferences on every start.
 */
public enum StreamMode {
    STREAM
}
