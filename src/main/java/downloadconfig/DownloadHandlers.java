package downloadconfig;

/**
 * Holds the DownloadHandler the application registers at start.
 */
public final class DownloadHandlers {
    private static volatile DownloadHandler handler;

    public static void set(DownloadHandler h) {
        handler = h;
    }

    public static DownloadHandler get() {
        return handler;
    }
}
