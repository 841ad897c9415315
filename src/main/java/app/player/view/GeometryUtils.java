package app.player.view;

public final class GeometryUtils {

    /** Distance between the points (x1, y1) and (x2, y2). */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private GeometryUtils() {
    }
}
