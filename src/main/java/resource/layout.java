package resource;

import com.velvino.R;

/**
 * Layouts of the home screen and its dialogs, under the names main.MainActivity uses.
 */
public final class layout {
    public static final int act_main = R.layout.act_main;
    public static final int dialog_notice_exit = R.layout.dialog_notice_exit;
    public static final int dialog_notice_rate = R.layout.dialog_notice_rate;
}
