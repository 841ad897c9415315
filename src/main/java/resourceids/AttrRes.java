/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package resourceids;

public final class AttrRes {
   public static final int value = 2130772008;
}
