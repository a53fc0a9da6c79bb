package unnamed;

/**
 * What the track-info tasks found: the figures of a live stream's status page and its song
 * title, or for a file the title its tags make up (the figures then 0).
 */
public final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no info"; compare with ==. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null; empty when there is no title. */
    public String getSongTitle() {
        return songTitle;
    }
}
