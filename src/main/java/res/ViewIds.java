package res;

import com.velvino.R;

/**
 * Ids of the cast dialog, and of the task row, where a button's id is named after the row key
 * that shows it.
 */
public final class ViewIds {
    public static final int deviceList = R.id.deviceList;
    public static final int closeButton = R.id.closeButton;
    // ids in the task row; a button's id is named after the row key that shows it
    public static final int btnPause = R.id.canPause;
    public static final int btnStart = R.id.canStart;
    public static final int btnResolution = R.id.canResolution;
    public static final int btnRestart = R.id.btnRestart;
    public static final int btnFinish = R.id.canFinish;
    public static final int btnMore = R.id.btnMore;
    public static final int switchLiveAutoEnd = R.id.liveAutoEnd;
}
