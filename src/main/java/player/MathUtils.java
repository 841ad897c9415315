/*
 * Provides point distance in this package by delegating to GeometryUtils.
 */
package player;

import app.player.view.GeometryUtils;

public final class MathUtils {

    public static float distance(float x1, float y1, float x2, float y2) {
        return GeometryUtils.distance(x1, y1, x2, y2);
    }

    private MathUtils() {
    }
}
