package garvavo;

public final class ResourceIds {
    /**
     * These are set in a static block, so they are not compile-time constants and callers don't
     * inline them.
     */
    public static final int firstViewId;
    public static final int secondViewId;
    public static final int thirdViewId;
    public static final int fourthViewId;

    static {
        firstViewId = 2131230961;
        secondViewId = 2131230962;
        thirdViewId = 2131230963;
        fourthViewId = 2131230968;
    }
}
