package unnamed;

/** Hears, on the main thread, the tags a tag reader found: null when the file could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
