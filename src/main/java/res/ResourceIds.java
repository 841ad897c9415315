package res;

import com.velvino.R;

/**
 * Notification icons of the download service.
 */
public final class ResourceIds {
    public static final int completeIcon = R.drawable.download_complete;
    public static final int contentIcon = R.drawable.download_content;
}
