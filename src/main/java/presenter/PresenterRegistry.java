package presenter;

/**
 * Holds the presenter the application enables.
 */
public final class PresenterRegistry {
    private static volatile Presenter presenter;

    public static void enable(Presenter p) {
        presenter = p;
    }

    public static Presenter get() {
        return presenter;
    }
}
