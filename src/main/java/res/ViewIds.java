package res;

import com.velvino.R;

public final class ViewIds {
    public static final int deviceList = R.id.deviceList;
    public static final int closeButton = R.id.closeButton;
}
