package resource;

import com.velvino.R;

/**
 * View ids of the home screen and its dialogs, under the names main.MainActivity uses.
 */
public final class id {
    public static final int ll_main_footer_buttons = R.id.ll_main_footer_buttons;
    public static final int view_pager = R.id.view_pager;
    public static final int cb_notice_exit_ok = R.id.cb_notice_exit_ok;
    public static final int btn_notice_exit_cancel = R.id.btn_notice_exit_cancel;
    public static final int btn_notice_exit_confirm = R.id.btn_notice_exit_confirm;
    public static final int btn_notice_rate_confirm = R.id.btn_notice_rate_confirm;
}
