/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package resourceids;

public final class ColorRes {
   public static final int value = 2131099790;
}
