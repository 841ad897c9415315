package album;

import activitybase.BaseActivity;

import java.util.function.Consumer;

/**
 * The start page's address input: the address bar (AddressDialog) under the name the start page
 * uses.
 */
public final class AddressInputActivity {

    public static void open(BaseActivity activity, String text, Consumer<String> callback) {
        AddressDialog.show(activity, text, callback);
    }
}
