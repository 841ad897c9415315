/*
 * Adapts DialogUtils to the library's listener types. showMenu adds one popup item per string and
 * then shows the menu, create and show keep building a centered dialog apart from displaying it,
 * and confirm passes the answer on to OnConfirmListener.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.util.DialogUtils;

/**
 * The common library's names for app.util.DialogUtils.
 */
public final class DialogUtil {

    public interface OnMenuClickListener {
        void onClick(int index, String item);
    }

    public interface OnConfirmListener {
        void onConfirm(boolean isOK);
    }

    public static void showMenu(Activity activity, View anchor, String[] items, OnMenuClickListener listener) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(activity, anchor);
        for (int i = 0; i < items.length; i++) {
            // Each lambda captures its own copy of i, so clicking the second of {"Copy", "Share"}
            // reports 1 and "Share".
            int index = i;
            menu.addItem(items[i], () -> listener.onClick(index, items[index]));
        }
        menu.show();
    }

    public static Dialog create(Activity activity, int layoutRes) {
        return DialogUtils.createCenterDialog(activity, layoutRes);
    }

    public static void show(Dialog dialog) {
        DialogUtils.showDialog(dialog);
    }

    public static void confirm(Activity activity, String text, OnConfirmListener listener) {
        DialogUtils.showConfirmDialog(activity, text, listener::onConfirm);
    }
}
