/*
 * View ids from com.velvino.R, exposed as public constants with the same names.
 */
package garvavo;

import com.velvino.R;

/**
 * Each field mirrors the R.id entry of the same name, so renaming or removing a view id in a
 * layout needs a matching change here or the build fails.
 */
public final class ViewIds {
    public static final int headersInput = R.id.headersInput;
    public static final int headersText = R.id.headersText;
    public static final int logText = R.id.logText;
    public static final int urlInput = R.id.urlInput;
    public static final int fileNameInput = R.id.fileNameInput;
    public static final int fileSizeText = R.id.fileSizeText;
    public static final int locationText = R.id.locationText;
    public static final int taskTypeText = R.id.taskTypeText;
    public static final int parallelSwitch = R.id.parallelSwitch;
    public static final int localM3U8Layout = R.id.localM3U8Layout;
    public static final int parallelTitle = R.id.parallelTitle;
    public static final int parallelOption = R.id.parallelOption;
    public static final int audioCodecText = R.id.audioCodecText;
    public static final int downloadDirText = R.id.downloadDirText;
    public static final int typeText = R.id.typeText;
    public static final int fileList = R.id.fileList;
}
