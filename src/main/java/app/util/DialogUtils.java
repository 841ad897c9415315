/*
 * Builds and shows the app's dialogs: single and multi choice lists, text input, text view,
 * confirm, bottom sheet, centered, loading and right-side drawer windows, plus a popup menu
 * builder. Each show method inflates its layout through createCenterDialog, makes the dialog
 * non-cancelable, wires its buttons to the private event handlers near the end, and finishes with
 * showDialog, which shows only while the owning activity is visible. Handlers that report a result
 * call dismissDialog first and the caller's callback second. The create methods return an unshown
 * Dialog that the caller shows and closes.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputLayout;
import com.valretro.juicer.view.JListView;

import activitybase.BaseApplication;
import resourceids.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DialogUtils {

    /**
     * This is the cancel path of showInputDialog. It hides the keyboard first, and only in onDone
     * dismisses and reports onResult(false, ...) with whatever is typed at that moment, so a
     * cancel still hands back the text.
     */
    private static void onInputClosed(Activity activity, Dialog dialog, InputCallback callback, EditText text, View v) {
        KeyboardUtils.hideSoftInput(activity, new KeyboardUtils.KeyboardCallback() {
            @Override
            public void onDone() {
                DialogUtils.dismissDialog(dialog);
                callback.onResult(false, text.getText().toString());
            }
        });

    }

    //region 选择框
    //region 单选
    public static void showSingleChoice(Activity activity, String title, String[] nameList, Consumer<Integer> callback) {
        // The callback gets the tapped row's index, e.g. 2 for the third name, and is not called
        // when the close icon is used.
        showChoiceDialog(activity, title, nameList, true, callback);
    }
    //endregion

    //region 通用选择对话框
    public static void showChoiceDialog(
            Activity activity,
            String title,
            String[] nameList,
            boolean isSingle,
            Consumer<Integer> callback) {
        Dialog dialog;

        //region 创建自定义对话框
        dialog = createCenterDialog(activity, R.layout.dialog_single_choice);

        // Back key and outside touches are ignored, so the close icon and a row tap are the only
        // ways out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The decor root holds the layout that createCenterDialog set as content, so findViewById
        // reaches that layout's ids.
        View dialogView = dialog.getWindow().getDecorView().getRootView();
        //endregion

        //region 创建头部标题
        if (title == null)
            title = activity.getString(R.string.default_choice_title);

        TextView titleView = dialogView.findViewById(R.id.tv_title);
        titleView.setText(title);

        // The close icon only dismisses; the callback is not invoked, so a caller learns nothing
        // on cancel.
        dialogView.findViewById(R.id.iv_close)
                .setOnClickListener(v -> onDismissClick(dialog, v));
        //endregion

        //region 创建列表内容
        //region 计算列表高度
        JListView listView = dialogView.findViewById(R.id.list_column);

        // Single mode sizes the list to its rows: 48dp per row, capped at 60% of the activity's
        // decor height at call time. For example, 10 names with dpToPx giving 144 need 1440px, but
        // a 2000px decor caps them at 1200px. Multi mode always takes the full 60%, whatever the
        // count.
        if (isSingle) {
            //region 计算所有子元素高度
            //单个子元素的高度
            int singleItemHeight = DensityUtils.dpToPx(activity, 48);
            //全部子元素的高度
            int height = singleItemHeight * nameList.length;
            //页面最大高度
            int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
            //确定高度
            int finalHeight = (height > maxHeight) ? maxHeight : height;
            //endregion

            //region 重新设置列表的高度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    listView.getLayoutParams();
            // The cast requires the list's layout params to be LinearLayout params; the new height
            // applies through setLayoutParams.
            layoutParams.height = finalHeight;
            listView.setLayoutParams(layoutParams);
            //endregion
        } else {
            //页面最大高度
            int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
            //重新设置列表的高度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    listView.getLayoutParams();
            layoutParams.height = maxHeight;
            listView.setLayoutParams(layoutParams);
        }
        //endregion

        //region 创建数据
        for (String name : nameList) {
            //添加列表中的项
            JSONObject item = new JSONObject();
            // Each row is a JSON object carrying its name under "text". Rows are added in nameList
            // order, which lets the click index be reported as a position in nameList.
            item.put("text", name);

            //列表中添加项
            listView.addItem(item,
                    isSingle ? R.layout.widget_single_choice_row : R.layout.widget_multi_choice_row,
                    false);
        }
        //endregion

        //region 创建事件
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(final View view, JSONObject object, final int index) {
                // Any row tap ends the dialog, in multi mode too, so one index is reported per
                // dialog; a null callback just closes it.
                dismissDialog(dialog);

                if (callback != null) {
                    callback.accept(index);
                }
            }
        });
        //endregion

        //endregion

        //显示列表窗口
        showDialog(dialog);
    }
    //endregion
    //endregion

    //region 多选
    public static void showMultiChoiceDialog(
            Activity activity,
            String title,
            String[] nameList,
            Consumer<Integer[]> callback) {
        Dialog dialog;

        //创建自定义对话框
        dialog = createCenterDialog(activity, R.layout.dialog_multi_choice2);
        // Non-cancelable: the close icon returns nothing, and only the OK button reports a
        // selection.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Unlike showChoiceDialog, a null title is not replaced by a default here.
        View dialogView = dialog.getWindow().getDecorView().getRootView();
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(title);

        //声明列表
        final JListView listView = dialogView.findViewById(R.id.list_column);

        //region 计算列表高度
        //region 计算列表的高度
        //单个子元素的高度
        int singleItemHeight = DensityUtils.dpToPx(activity, 44);
        //全部子元素的高度
        int height = singleItemHeight * nameList.length;
        //页面最大高度
        int maxHeight = (int) (activity.getWindow().getDecorView().getHeight() * 0.6f);
        //确定高度
        int finalHeight = (height > maxHeight) ? maxHeight : height;
        //endregion

        //region 重新设置列表的高度
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                listView.getLayoutParams();

        // Same 60% cap as single choice, but at 44dp per row. For example, 30 rows at 132px each
        // need 3960px, so a 2000px decor limits the list to 1200px.
        layoutParams.height = finalHeight;
        listView.setLayoutParams(layoutParams);
        //endregion
        //endregion

        //region 创建数据
        for (String name : nameList) {
            //添加列表中的项
            JSONObject item = new JSONObject();
            // Selection state lives in each row's JSON under "selected"; a missing key reads as
            // false through getBooleanValue, so all rows start unselected.
            item.put("text", name);

            //列表中添加项
            listView.addItem(item, R.layout.widget_multi_choice_row2, false);
        }
        //endregion

        //region 创建事件
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            // A tap flips only that row's "selected" flag and refreshes the adapter so the row
            // redraws; the dialog stays open.
            @Override
            public void onListClick(final View view, JSONObject object, final int index) {
                //切换选择状态
                object.put("selected", !object.getBooleanValue("selected"));
                listView.getAdapter().notifyDataSetChanged();
            }
        });
        //endregion

        //region 设置绑定事件

        //region 全选设置事件
        dialogView.findViewById(R.id.cb_check_all)
                .setOnClickListener(v -> onSelectAllClick(listView, v));
        //endregion

        //取消按钮
        dialogView.findViewById(R.id.iv_close)
                .setOnClickListener(v -> onCancelClick(dialog, v));

        //确定按钮
        dialogView.findViewById(R.id.btn_ok)
                .setOnClickListener(v -> onConfirmSelection(dialog, listView, callback, v));
        //endregion

        //显示列表窗口
        showDialog(dialog);
    }
    //endregion
    //endregion

    //region 创建右键菜单
    public static PopupMenuBuilder createPopupMenu(Activity activity, View anchor) {
        // show needs the activity and anchor before it builds the PopupMenu; they are set here
        // through the static accessors, leaving the caller to add items and call show.
        PopupMenuBuilder builder = new PopupMenuBuilder();

        PopupMenuBuilder.setActivity(builder, activity);
        PopupMenuBuilder.setAnchor(builder, anchor);

        return builder;
    }
    //endregion

    //region 输入框
    public static abstract class InputCallback {
        /**
         * Called once, before the dialog shows and after the hint and initial text are applied, so
         * a subclass receives a field that is already filled.
         */
        public void onReady(EditText text) {
        }

        /**
         * confirmed is true only from the OK button with non-empty text. It is false from the
         * close icon, which still passes the current text.
         */
        public abstract void onResult(boolean confirmed, String value);
    }

    //region 创建输入框
    public static void showInputDialog(Activity activity, String hint, String text, InputCallback callback) {
        Dialog dialog;

        //创建自定义对话框
        dialog = createCenterDialog(activity, R.layout.dialog_text_input);
        // Non-cancelable, so the close icon is the only cancel path and OK with text the only
        // confirm path.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //region 初始化绑定对象
        View view = dialog.getWindow().getDecorView().getRootView();

        EditText etInput = view.findViewById(R.id.et_input);
        TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
        //endregion

        //region 初始化输入框内容
        if (hint != null) {
            etInput.setHint(hint);
            inputLayout.setHint(hint);
        }

        if (text != null) {
            etInput.setText(text);

            //默认全部选择输入内容，便于直接重新赋值
            etInput.selectAll();
        }
        //endregion

        //region 设置绑定事件
        //region 设置确定按钮事件
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onInputSubmit(etInput, activity, dialog, callback, v));
        //endregion

        //region 设置取消按钮事件
        view.findViewById(R.id.iv_close).setOnClickListener(v -> onInputClosed(activity, dialog, callback, etInput, v));
        //endregion

        //endregion

        //region 设置显示事件
        dialog.setOnShowListener(new DialogShowListener(activity, dialog, etInput));
        //endregion

        //初始化内容
        callback.onReady(etInput);

        //显示列表窗口
        showDialog(dialog);
    }
    //endregion
    //endregion

    //region 显示窗口
    public static void showDialog(Dialog dialog) {
        //从指定的类型获取上下文
        Context dialogContext = dialog.getContext();

        if (dialogContext == null)
            return;

        // A dialog built with a theme, as every create method here does, holds a
        // ContextThemeWrapper around the activity, so one unwrap reaches that activity. Only one
        // level is removed.
        if (ContextWrapper.class.isAssignableFrom(dialogContext.getClass())) {
            dialogContext = ((ContextWrapper) dialogContext).getBaseContext();
        }

        if (dialogContext == null)
            return;

        if (Activity.class.isAssignableFrom(dialogContext.getClass())) {
            Activity activity = (Activity) dialogContext;

            // The dialog is shown only when BaseApplication reports this activity visible.
            // Otherwise, or when the unwrapped context is not an Activity, nothing happens and no
            // error reaches the caller.
            if (BaseApplication.from(activity).isActivityVisible(activity))
                dialog.show();
        }
    }
    //endregion

    //region 通用对话框
    //region 创建文本对话框和事件
    /**
     * 显示用于展示文本的对话框
     *
     * @param activity 窗口
     * @param text     显示的文本
     */
    public static void showTextDialog(Activity activity, String text) {
        Dialog dialog;

        //创建自定义对话框
        dialog = createCenterDialog(activity, R.layout.dialog_text_view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //region 初始化绑定对象
        View view = dialog.getWindow().getDecorView().getRootView();

        // tv_debug is given scrolling movement so long text scrolls within its bounds instead of
        // stretching the dialog.
        TextView tvDebug = view.findViewById(R.id.tv_debug);
        //endregion

        //region 初始化文本滚动和内容
        tvDebug.setMovementMethod(ScrollingMovementMethod.getInstance());
        //末尾追加制表符
        tvDebug.setText(text + '\t');
        //endregion

        //region 绑定事件
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onCloseClick(dialog, v));
        // Copy puts the original text, without the appended tab, on the clipboard; the dialog
        // stays open until OK.
        view.findViewById(R.id.btn_copy)
                .setOnClickListener(v -> onCopyClick(activity, text, v));
        //endregion

        //显示对话框窗口
        showDialog(dialog);
    }
    //endregion

    //region 创建确认对话框和事件
    public static void showConfirmDialog(Activity activity, String text, Consumer<Boolean> callback) {
        Dialog dialog;

        //创建自定义对话框
        dialog = createCenterDialog(activity, R.layout.dialog_confirm);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //region 初始化绑定对象
        View view = dialog.getWindow().getDecorView().getRootView();

        TextView tvDebug = view.findViewById(R.id.tv_debug);
        //endregion

        //region 初始化文本内容
        //末尾追加制表符
        tvDebug.setText(text + '\t');
        //endregion

        //region 绑定事件
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onPositiveClick(dialog, callback, v));
        // OK reports true and the close icon reports false, each after dismissing. Both handlers
        // call the callback unconditionally, so it must be non-null.
        view.findViewById(R.id.iv_close).setOnClickListener(v -> onNegativeClick(dialog, callback, v));
        //endregion

        //显示对话框窗口
        showDialog(dialog);
    }
    //endregion
    //endregion

    //region 创建气泡对话框
    //region 创建底部窗口
    public static Dialog createBottomSheet(Activity activity, int layoutRes) {
        //region 设置窗口宽度
        //页面横向时候获取高度
        int screenHeight = NetUtils.isLandscape(activity) ?
                activity.getWindow().getDecorView().getHeight() :
                ViewGroup.LayoutParams.MATCH_PARENT;
        //endregion

        //region 新建一个自定dialog对象
        //region 通过获取的高度，设置dialog的显示风格，这里使用的是setGravity(Gravity.BOTTOM)  ，设置显示底部
        //参数一：Context
        //参数二：Dialog自定义的样式
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        //设置背景
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bottom_sheet_bg);

        //设置动画风格
        dialog.getWindow().setWindowAnimations(R.style.tooltip_window);

        //禁用所有阴影
        dialog.getWindow().setElevation(0);
        // screenHeight is used as the window width below: it is the decor height in landscape and
        // MATCH_PARENT in portrait. The sheet then wraps its content height and sits at the bottom
        // edge.
        dialog.getWindow().getDecorView().setElevation(0);

        //重新设置宽度
        dialog.getWindow().setLayout(screenHeight,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置居于底部
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        //设置背景沉没程度
        dialog.getWindow().setDimAmount(0.3f);
        //endregion

        //region 设置此dialog的layout视图
        dialog.setContentView(((LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutRes, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        //endregion
        //endregion

        return dialog;
    }
    //endregion

    //region 创建中心窗口
    public static Dialog createCenterDialog(Activity activity, int layoutRes) {
        //region 设置窗口宽度
        int width = (int) (activity.getWindow().getDecorView().getWidth() * 0.85f);

        //页面横向时候获取高度
        int screenHeight = NetUtils.isLandscape(activity) ?
                activity.getWindow().getDecorView().getHeight() :
                width;
        //endregion

        //region 新建一个自定dialog对象
        //参数一：Context
        //参数二：Dialog自定义的样式
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        //设置背景
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.center_dialog_bg);
        //设置中心动画
        dialog.getWindow().setWindowAnimations(R.style.Anim_Dialog_Fade);

        //禁用所有阴影
        dialog.getWindow().setElevation(0);
        // screenHeight is passed as the width below: 85% of the decor width in portrait (1080px
        // gives 918px) or the full decor height in landscape. The height wraps the inflated
        // content.
        dialog.getWindow().getDecorView().setElevation(0);

        //设置背景沉没程度
        dialog.getWindow().setDimAmount(0.3f);
        //重新设置宽度
        dialog.getWindow().setLayout(screenHeight,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //endregion

        //region 设置此dialog的layout视图
        dialog.setContentView(((LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutRes, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        //endregion

        return dialog;
    }
    //endregion

    //region 创建加载对话框
    public static Dialog createLoadingDialog(
            Activity activity, String message, boolean cancelable,
            DialogInterface.OnCancelListener callback) {
        View view;

        //对话框的尺寸
        int space = DensityUtils.dpToPx(activity, 160);

        LayoutInflater inflater;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.view_loading, null);

        Dialog dialog;
        dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        // The content is a fixed square of 160dp on each side rather than wrap content.
        dialog.setContentView(view, new ViewGroup.LayoutParams(space, space));
        // cancelable decides whether the back key can cancel; the optional listener below is told
        // about such a cancel.
        dialog.setCancelable(cancelable);
        dialog.getWindow().setWindowAnimations(R.attr.loading_circle);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.normal_dialog_background);

        //禁用所有阴影
        dialog.getWindow().setElevation(0);
        dialog.getWindow().getDecorView().setElevation(0);

        //设置背景沉没程度
        dialog.getWindow().setDimAmount(0.3f);

        if (callback != null)
            dialog.setOnCancelListener(callback);

        // A message that StringUtils.isEmpty accepts is replaced by the default loading string
        // resource.
        if (StringUtils.isEmpty(message))
            message = activity.getString(R.string.default_loading_message);

        //修改文本框内容
        TextView messageView = view.findViewById(R.id.tv_name);
        messageView.setText(message);

        // Returned unshown; the caller shows and dismisses it.
        return dialog;
    }
    //endregion
    //endregion

    //region 创建抽屉窗口
    //region 创建右侧窗口
    public static Dialog createDrawerDialog(Activity activity, int layoutRes) {
        //region 新建一个自定dialog对象
        //参数一：Context
        //参数二：Dialog自定义的样式
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        //设置背景
        dialog.getWindow().setBackgroundDrawableResource(R.color.background);
        //设置动画风格
        dialog.getWindow().setWindowAnimations(R.style.process_right_target);

        //禁用所有阴影
        dialog.getWindow().setElevation(0);
        // Full height, content width, pinned to the right edge. setContentView uses the same
        // WRAP_CONTENT by MATCH_PARENT params, so the layout fills the drawer's height.
        dialog.getWindow().getDecorView().setElevation(0);

        //重新设置宽度
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //设置居于右侧
        dialog.getWindow().setGravity(Gravity.RIGHT);

        //设置背景沉没程度
        dialog.getWindow().setDimAmount(0.3f);
        //endregion

        //region 设置此dialog的layout视图
        dialog.setContentView(((LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutRes, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        //endregion
        return dialog;
    }
    //endregion
    //endregion

    //region 关闭窗口
    public static void dismissDialog(Dialog dialog) {
        // Null is ignored and a dialog that is not showing is left alone, so repeated calls are
        // harmless. Any exception from dismiss is printed and swallowed.
        if (dialog == null)
            return;
        try {
            //窗口正在显示时关闭
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region 事件
    private static void onCloseClick(Dialog dialog, View v) {
        dismissDialog(dialog);
    }

    private static void onCopyClick(Activity activity, String text, View v) {
        //拷贝文本
        NetUtils.copyToClipboard(activity, text);
        //通知用户拷贝成功
        Toast.makeText(activity, "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    private static void onPositiveClick(Dialog dialog, Consumer<Boolean> callback, View v) {
        dismissDialog(dialog);
        callback.accept(true);
    }

    private static void onNegativeClick(Dialog dialog, Consumer<Boolean> callback, View v) {
        dismissDialog(dialog);
        callback.accept(false);
    }

    private static void onDismissClick(Dialog dialog, View v) {
        dismissDialog(dialog);
    }

    /**
     * Sets every row's "selected" to the checkbox's new state, so a second tap clears all rows.
     * Single-row taps do not change the checkbox.
     */
    private static void onSelectAllClick(JListView listView, View v) {
        CheckBox checkBox = (CheckBox) v;

        //将全部选项的选择状态改为一致
        for (JListView.Item cell : listView.getAdapter().getItems())
            cell.data.put("selected", checkBox.isChecked());

        listView.getAdapter().notifyDataSetChanged();
    }

    private static void onCancelClick(Dialog dialog, View v) {
        dismissDialog(dialog);
    }

    /**
     * Dismisses first, then collects the positions of rows whose "selected" is true, in adapter
     * order. For example, rows 0 and 2 chosen out of 4 give [0, 2]; with none chosen, an empty
     * array is still delivered.
     */
    private static void onConfirmSelection(Dialog dialog, JListView listView, Consumer<Integer[]> callback, View v) {
        dismissDialog(dialog);

        List<Integer> indexList = new LinkedList<>();
        // The adapter items are iterated by element, so the position is counted by hand.
        int currentIndex = 0;

        //region 获取选择的序列
        for (JListView.Item cell : listView.getAdapter().getItems()) {
            if (cell.data.getBooleanValue("selected"))
                indexList.add(currentIndex);

            currentIndex++;
        }
        //endregion

        callback.accept(indexList.toArray(new Integer[indexList.size()]));
    }

    /**
     * Empty text is ignored: the dialog stays open and nothing is reported. Otherwise the keyboard
     * is hidden first, and the text is read again in onDone, so it reflects the field at that
     * moment.
     */
    private static void onInputSubmit(EditText etInput, Activity activity, Dialog dialog, InputCallback callback, View v) {
        String text = etInput.getText().toString();

        if (!text.isEmpty()) {
            KeyboardUtils.hideSoftInput(activity, new KeyboardUtils.KeyboardCallback() {
                @Override
                public void onDone() {
                    DialogUtils.dismissDialog(dialog);
                    callback.onResult(true, etInput.getText().toString());
                }
            });
        }
    }
    //endregion

    //region 定制的气泡菜单
    public static class PopupMenuBuilder {
        //region 字段
        private Activity activity;
        private View anchor;

        /**
         * items keeps menu order and allows repeats, while actions maps each title to one
         * runnable. Adding the same title twice lists it twice, and both entries run the later
         * runnable.
         */
        private List<String> items = new LinkedList<>();
        private Map<String, Runnable> actions = new HashMap<>();
        //endregion

        //region 添加选项
        public PopupMenuBuilder addItem(String title, Runnable runnable) {
            items.add(title);
            actions.put(title, runnable);

            return this;
        }
        //endregion

        //region 显示菜单
        public void show() {
            //新建弹出窗口
            final PopupMenu popupMenu = new PopupMenu(activity, anchor, 0, 0, R.style.AppTheme_PopupMenuOverlapAnchor);

            //填充内容
            for (String item : items) {
                // Items are added by title only, so clicks are matched back by title text rather
                // than by menu id.
                popupMenu.getMenu().add(item);
            }

            //点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    //获取选择标题
                    String title = item.getTitle().toString();
                    Runnable runnable;

                    //根据标题查找方法
                    for (int i = 0; i < items.size(); i++) {
                        // The loop only checks that the title is in items; the runnable is then
                        // taken from actions by title, and a null runnable is skipped.
                        if (!title.equals(items.get(i)))
                            continue;

                        //根据标题查找方法
                        runnable = actions.get(title);

                        //执行方法
                        if (runnable != null) {
                            runnable.run();
                        }

                        break;
                    }

                    // Returning false reports the click as unhandled to the menu; the action has
                    // already run.
                    return false;
                }
            });
            popupMenu.show();
        }
        //endregion

        //region 访问器
        static Map getActions(PopupMenuBuilder popupMenuBuilder) {
            // These accessors hand out the live list and map, not copies, so changes through them
            // affect the next show.
            return popupMenuBuilder.actions;
        }

        static List getItems(PopupMenuBuilder popupMenuBuilder) {
            return popupMenuBuilder.items;
        }

        /**
         * show builds its PopupMenu from these two fields, so both must be set before it is
         * called.
         */
        static void setActivity(PopupMenuBuilder popupMenuBuilder, Activity activity) {
            popupMenuBuilder.activity = activity;
        }

        static void setAnchor(PopupMenuBuilder popupMenuBuilder, View anchor) {
            popupMenuBuilder.anchor = anchor;
        }

        //endregion
    }
    //endregion
}
