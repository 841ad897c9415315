/*
 * Drives each DialogUtils helper on a BlankPage host activity under Robolectric and checks what
 * reaches the caller's callback. The cases are the row index from a single-choice list, the chosen
 * or all indexes from a multi-choice list, and input only once the field has text. They also cover
 * text copied to the clipboard, true or false from a confirm dialog, the tapped popup menu item,
 * and whether a loading dialog shows. The helpers shown() and click() idle the main looper so
 * posted work runs before each assertion, and results collects every callback value in order.
 */
package app.util;

import static com.valretro.common.proxy.BlankPage.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.common.proxy.BlankPage;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;
import com.velvino.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private ProxyHostActivity activity;
    /**
     * All callbacks add to this list, and JUnit builds a fresh test instance per test, so it
     * starts empty in each one.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = BlankPage.start();
    }

    /**
     * Idles the main looper first, since a dialog may be shown through a posted message, then
     * returns the latest dialog and asserts it is showing.
     */
    private static Dialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks the view with that id and then idles the looper, so handlers that post work finish
     * before the caller asserts.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleChoiceTapReturnsRowIndex() {
        // With a null title the dialog falls back to "Please choose", as the next assertion shows.
        DialogUtils.showSingleChoice(activity, null, new String[]{"a", "b", "c"}, results::add);
        Dialog dialog = shown();
        assertEquals("Please choose", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        JListView list = dialog.findViewById(R.id.list_column);
        assertEquals("b", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping row 2 ("c") hands index 2 to the callback and closes the dialog.
        shadowOf(list).performItemClick(2);
        assertEquals(List.of(2), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiChoiceReturnsSelectedRowsOrAll() {
        DialogUtils.showMultiChoiceDialog(activity, "pick", new String[]{"a", "b", "c"}, v -> results.add(Arrays.asList(v)));
        Dialog dialog = shown();
        JListView list = dialog.findViewById(R.id.list_column);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        // Idled so the list refreshes its rows and the check box state can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Rows 0 and 2 were tapped, so OK delivers the index array [0, 2].
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.selected)).isChecked());
        click(dialog, R.id.btn_ok);
        assertEquals(List.of(List.of(0, 2)), results);

        DialogUtils.showMultiChoiceDialog(activity, "pick", new String[]{"a", "b"}, v -> results.add(Arrays.asList(v)));
        dialog = shown();
        // The check-all box selects every row, so OK on this two-row list adds [0, 1] as the
        // second result.
        click(dialog, R.id.cb_check_all);
        click(dialog, R.id.btn_ok);
        assertEquals(List.of(0, 1), results.get(1));
    }

    @Test
    public void inputDialogConfirmsOnlyWithText() throws Exception {
        DialogUtils.showInputDialog(activity, "threads", "", new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String value) {
                results.add(confirmed + ":" + value);
            }
        });
        Dialog dialog = shown();
        // OK on an empty field records nothing and leaves the dialog open, even after the sleep
        // and a looper drain.
        click(dialog, R.id.btn_ok);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_input)).setText("8");
        click(dialog, R.id.btn_ok);
        // With "8" entered, OK delivers confirmed true and the text, so the callback records
        // "true:8" and the dialog closes.
        await(() -> !results.isEmpty());
        assertEquals(List.of("true:8"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textDialogCopiesText() {
        DialogUtils.showTextDialog(activity, "some log");
        Dialog dialog = shown();
        // The view shows the text with a trailing tab, while the clipboard below gets the text
        // without it.
        assertEquals("some log\t", ((TextView) dialog.findViewById(R.id.tv_debug)).getText().toString());
        click(dialog, R.id.btn_copy);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some log", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copy to clipboard", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.btn_ok);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmGivesTrueOnOkAndFalseOnClose() {
        DialogUtils.showConfirmDialog(activity, "sure?", results::add);
        Dialog dialog = shown();
        // Back does not dismiss the confirm dialog, so only the OK button or the close icon ends
        // it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, R.id.btn_ok);
        DialogUtils.showConfirmDialog(activity, "sure?", results::add);
        // OK gave true and the close icon gives false, so results holds them in that order.
        click(shown(), R.id.iv_close);
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void popupMenuRunsTappedItem() {
        // The anchor is the OK button from the dialog_confirm layout that BlankPage shows.
        View anchor = activity.findViewById(R.id.btn_ok);
        DialogUtils.createPopupMenu(activity, anchor).addItem("A", () -> results.add("A")).addItem("B", () -> results.add("B")).show();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ListView menu = null;
        // The popup has its own window, so the loop scans the window manager's root views for the
        // one named PopupWindow and searches it for the menu list.
        for (String window : windows.getViewRootNames()) {
            if (window.startsWith("PopupWindow")) menu = findList(windows.getRootView(window));
        }
        // Items appear in the order they were added, so row 1 is "B".
        assertEquals("B", ((TextView) menu.getChildAt(1).findViewById(androidx.appcompat.R.id.title)).getText().toString());
        shadowOf(menu).performItemClick(1);
        assertEquals(List.of("B"), results);
    }

    /**
     * Searches depth first and returns the first ListView under the view, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void loadingDialogShowsOnlyForVisibleActivity() {
        // A null message gives the default "Loading…" text.
        Dialog dialog = DialogUtils.createLoadingDialog(activity, null, false, null);
        assertEquals("Loading…", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        DialogUtils.showDialog(dialog);
        assertTrue(dialog.isShowing());
        DialogUtils.dismissDialog(dialog);

        // Starting a second BlankPage takes the first activity out of view, so a loading dialog
        // created for it is not shown.
        BlankPage.start();
        Dialog hidden = DialogUtils.createLoadingDialog(activity, "wait", true, null);
        DialogUtils.showDialog(hidden);
        assertFalse(hidden.isShowing());
    }
}
