/*
 * Holds string resource identifiers, one of them taken from a generated R class.
 */
package resourceids;

public final class StringRes {
   public static final int firstRes = 2131820626;
   public static final int secondRes = 2131820684;
   public static final int loading = com.velvino.R.string.default_loading_message;
}
