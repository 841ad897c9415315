package downloadconfig;

/**
 * The download settings a DownloadHandler gives the download engine.
 */
public class DownloadConfig {
    public boolean enabled;
    /**
     * Segments of one HLS task fetched at once.
     */
    public int threadNumber;
    /**
     * A live recording ends by itself when the stream ends.
     */
    public boolean liveAutoEnd;
}
