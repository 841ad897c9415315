package app.main.page;

import android.app.Activity;

import activitybase.BaseActivity;

import com.valretro.common.util.Callback;

/**
 * The old name of album.AddressDialog: the typed text comes back as an address.
 */
public final class AddressDialog {

    public static void show(Activity activity, String url, Callback<String> callback) {
        album.AddressDialog.show((BaseActivity) activity, url, callback::onResult);
    }
}
