package album;

import activitybase.BaseActivity;

import java.util.function.Consumer;

/**
 * A web search from the tab's menu: the address bar, empty, so words become a search URL.
 */
public final class SearchDialog {

    public static void show(BaseActivity activity, Consumer<String> callback) {
        AddressDialog.show(activity, null, callback);
    }
}
