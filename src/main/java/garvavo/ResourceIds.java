/*
 * Holds four int constants set once in a static initializer and readable from anywhere in the
 * program.
 */
package garvavo;

public final class ResourceIds {
    public static final int headersInput;
    public static final int headersText;
    public static final int localM3U8Layout;
    public static final int parallelTitle;

    static {
        headersInput = 2131230961;
        headersText = 2131230962;
        localM3U8Layout = 2131230963;
        parallelTitle = 2131230968;
    }
}
