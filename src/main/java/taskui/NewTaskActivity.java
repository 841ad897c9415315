/*
 * Collects the settings for a new download and returns them to the caller as a DownloadInfo.
 * Callers go through startForResult, which passes the initial info and two feature flags and calls
 * back only on success. onCreate prefills the URL, file name, size and headers from that info. It
 * then asks the network for response headers to refine the name suffix, the size and the parallel
 * switch. ok validates the form, writes it into the same DownloadInfo and returns it, after a
 * second content-length request when parallel download is on. selectFile instead returns a new
 * info for a local .m3u8 document.
 */
package taskui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.activity.CommonWebActivity;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.enums.TaskType;

import activitybase.BaseActivity;
import activitybase.ResultContract;

import app.util.ActivityUtils;
import app.util.DialogUtils;
import app.util.DocumentPickers;
import app.util.DownloadUtils;
import app.util.FileUtils2;
import app.util.StringUtils;

import garvavo.Layouts;
import garvavo.ViewIds;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import downloadconfig.DownloadHandlers;
import downloadconfig.LocationStore;

public class NewTaskActivity extends ProxyActivity {

    /**
     * Comes from the intent and is changed in ok before being returned. It must not be null,
     * because onCreate reads its url right away.
     */
    private DownloadInfo downloadInfo;
    private EditText urlInput;
    private EditText fileNameInput;
    private TextView fileSizeView;
    private EditText headersInput;
    private TextView taskTypeView;
    private SwitchCompat parallelSwitch;
    private TextView locationView;
    private TextView headersText;
    /**
     * Starts as the stored default location and is replaced by selectLocation. ok rejects a value
     * that is null, missing, not a directory or not writable.
     */
    private DocumentFile locationDir;
    private boolean enableLocalM3U8;

    private boolean enableParallel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(Layouts.activityNewTask);
        downloadInfo = (DownloadInfo) getIntent().getSerializableExtra("downloadInfo");
        enableLocalM3U8 = getIntent().getBooleanExtra("enableLocalM3U8", false);
        enableParallel = getIntent().getBooleanExtra("enableParallel", false);

        urlInput = findView(ViewIds.urlInput, EditText.class);
        fileNameInput = findView(ViewIds.fileNameInput, EditText.class);
        headersInput = findView(ViewIds.headersInput, EditText.class);
        headersText = findView(ViewIds.headersText, TextView.class);
        fileSizeView = findView(ViewIds.fileSizeText, TextView.class);
        locationView = findView(ViewIds.locationText, TextView.class);
        taskTypeView = findView(ViewIds.taskTypeText, TextView.class);
        parallelSwitch = findView(ViewIds.parallelSwitch, SwitchCompat.class);

        // The two flags only show or hide the local M3U8 picker and the parallel option. With the
        // option hidden, ok always returns parallel set to false.
        getView(ViewIds.localM3U8Layout).setVisibility(enableLocalM3U8 ? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelTitle).setVisibility(enableParallel ? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelOption).setVisibility(enableParallel ? View.VISIBLE : View.GONE);

        DownloadHandlers.get().showTextInput(getHostActivity());
        locationDir = LocationStore.getDefault(getContext());
        locationView.setText(LocationStore.getDisplayPath(locationDir));

        // With no URL, the watcher, name guess, header prefill and network lookup are all skipped,
        // and updateTaskType is not called either.
        if (StringUtils.isEmpty(downloadInfo.url)) {
            return;
        }

        urlInput.setText(downloadInfo.url);
        // Every edit of the URL updates the task-type label. The watcher is attached after
        // setText, so the prefill itself does not trigger it.
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTaskType();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (!StringUtils.isEmpty(downloadInfo.fileName)) {
            fileNameInput.setText(downloadInfo.fileName);
        }
        if (StringUtils.isEmpty(fileNameInput.getText().toString())) {
            String path = downloadInfo.url;
            path = path.split("\\?")[0];
            path = path.split("#")[0];
            String[] segments = path.split("/");
            String name = segments[segments.length - 1];
            // These are substring tests, so a name such as "a.m3u8.txt" is also replaced by
            // "video.mp4".
            if (name.contains(".m3u8") || name.contains(".m3u") || name.contains(".mp4") || name.contains(".mpd")) {
                fileNameInput.setText("video.mp4");
            } else {
                if (!name.contains(".")) {
                    String suffix = FileUtils2.getExtensionFromMimeType(downloadInfo.mimeType);
                    if (!StringUtils.isEmpty(suffix)) {
                        name += suffix;
                    }
                }
                fileNameInput.setText(name);
            }
        }
        long fileLength = downloadInfo.fileLength;
        if (fileLength > 0) {
            fileSizeView.setText(StringUtils.formatSize(fileLength));
        }
        // Range headers are left out; the name is trimmed and compared without regard to case.
        // Every other header becomes a "name:value" line in both the editable and the read-only
        // view.
        if (downloadInfo.headers != null) {
            StringBuilder builder = new StringBuilder();
            Set<String> keys = downloadInfo.headers.keySet();
            for (String k : keys) {
                if (k.trim().toLowerCase().equals("range")) {
                    continue;
                }
                builder.append(k.trim()).append(":").append(downloadInfo.headers.get(k).trim()).append("\n");
            }
            headersInput.setText(builder.toString());
            headersText.setText(builder.toString());
        }

        // The lookup answers asynchronously, so its handling is moved to the UI thread. A null map
        // means the request failed, and nothing is changed.
        DownloadUtils.fetchHeaders(downloadInfo.url, downloadInfo.headers, new Consumer<Map<String, String>>() {
            @Override
            public void accept(Map<String, String> headers) {
                ActivityUtils.runOnUiThread(getHostActivity(), () -> {
                    if (headers == null) {
                        Log.d("aa", "\u8bfb\u53d6\u5934\u90e8\u4fe1\u606f\u9519\u8bef");
                        return;
                    }
                    if (fileNameInput == null) {
                        return;
                    }
                    String fileType = null;
                    long contentLength = 0;
                    // Header names are matched without regard to case; if a name appears more than
                    // once in different cases, the last one iterated wins. A non-numeric
                    // content-length makes parseLong throw NumberFormatException.
                    for (String k : headers.keySet()) {
                        if ("content-type".equals(k.toLowerCase())) {
                            fileType = headers.get(k);
                        } else if ("content-length".equals(k.toLowerCase())) {
                            contentLength = Long.parseLong(headers.get(k));
                        }
                    }

                    //补充后缀
                    if (!StringUtils.isEmpty(fileType)) {
                        String suffix = FileUtils2.getExtensionFromMimeType(fileType);
                        // A suffix is added only when the current name has no dot, so a name that
                        // already has an extension keeps it. An M3U8 type replaces the whole name
                        // with "video.mp4" instead.
                        if (!StringUtils.isEmpty(suffix) && !fileNameInput.getText().toString().contains(".")) {
                            if (suffix.equals(".m3u8")) {
                                fileNameInput.setText("video.mp4");
                            } else {
                                fileNameInput.setText(fileNameInput.getText().toString() + suffix);
                            }
                        }
                    }

                    if (contentLength > 0) {
                        fileSizeView.setText(StringUtils.formatSize(contentLength));
                    }
                    // The switch is turned on only above 50 MiB (52,428,800 bytes). A smaller
                    // known size turns it off, and an unknown size leaves it unchanged. ok applies
                    // the same limit with >=.
                    if (contentLength > 0 && enableParallel) {
                        if (contentLength > 1024 * 1024 * 50) {
                            parallelSwitch.setChecked(true);
                        } else {
                            parallelSwitch.setChecked(false);
                        }
                    }
                });
            }
        });
        // Sets the first label, since the watcher reacts only to later edits.
        updateTaskType();
    }

    /**
     * The FLV check runs first, so a URL that both checks accept is labelled FLV Live. Labels are
     * enum names with underscores shown as spaces, and ok turns them back with TaskType.valueOf.
     */
    private void updateTaskType() {
        String url = urlInput.getText().toString().trim();
        if (!StringUtils.isEmpty(url)) {
            if (DownloadHandlers.get().isFlvLive(url)) {
                taskTypeView.setText(TaskType.FLV_Live.name().replace("_", " "));
            } else if (DownloadHandlers.get().isTsLive(url)) {
                taskTypeView.setText(TaskType.TS_Live.name().replace("_", " "));
            } else {
                taskTypeView.setText(TaskType.Automatic.name());
            }
        } else {
            taskTypeView.setText(TaskType.Automatic.name());
        }
    }

    /**
     * Registers a result contract on the caller. createIntent packs the info and the flags into
     * extras, parseResult reads the returned info from the same "downloadInfo" key, and the
     * callback runs only when onResult reports success.
     */
    public static void startForResult(BaseActivity activity, DownloadInfo downloadInfo, boolean enableLocalM3U8, boolean enableParallel, Consumer<DownloadInfo> callback) {
        activity.pushResultCallback(new ResultContract<DownloadInfo>() {

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyActivity.createIntent(activity, NewTaskActivity.class);
                intent.putExtra("enableLocalM3U8", enableLocalM3U8);
                intent.putExtra("enableParallel", enableParallel);
                intent.putExtra("downloadInfo", downloadInfo);
                return intent;
            }

            @Override
            public void onResult(boolean result, DownloadInfo info) {
                if (result) {
                    callback.accept(info);
                }
            }

            @Override
            public DownloadInfo parseResult(int resultCode, Intent data) {
                return (DownloadInfo) data.getSerializableExtra("downloadInfo");
            }
        });
    }

    public void m3u8Test(View view) {
        CommonWebActivity.open(view.getContext(), "/app-m3u8test.html");
    }

    public void ok(View view) {
        String url = urlInput.getText().toString().trim();
        String fileName = fileNameInput.getText().toString().trim();
        String taskType = taskTypeView.getText().toString().trim();
        String headers = headersInput.getText().toString().trim();
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "url is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(fileName)) {
            Toast.makeText(getContext(), "filename is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!fileName.contains(".")) {
            Toast.makeText(getContext(), "error filename without extension", Toast.LENGTH_LONG).show();
            return;
        }
        if (url.contains(".youtube.com")) {
            Toast.makeText(getContext(), "unable to download youtube due to policy issues", Toast.LENGTH_LONG).show();
            return;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        // These fields are written into downloadInfo before the location checks, so a rejected
        // location leaves the object already updated.
        downloadInfo.url = url;
        downloadInfo.fileName = fileName;
        downloadInfo.headers = parseHeaders(headers);
        downloadInfo.taskType = TaskType.valueOf(taskType.replace(" ", "_"));

        if (locationDir == null) {
            Toast.makeText(getContext(), "please select location directory to save file", Toast.LENGTH_LONG).show();
            return;
        }

        if (!locationDir.exists() || !locationDir.isDirectory()) {
            Toast.makeText(getContext(), "location directory is not exists", Toast.LENGTH_LONG).show();
            return;
        }

        if (!locationDir.canWrite()) {
            Toast.makeText(getContext(), "location directory does not have write permission", Toast.LENGTH_LONG).show();
            return;
        }

        downloadInfo.location = locationDir.getUri().toString();
        // With parallel chosen, the size is fetched again behind a loading dialog. At 50 MiB or
        // more, parallel stays on; below that it is turned off. If the size cannot be read, the
        // dialog closes and the activity stays open.
        if (enableParallel && parallelSwitch.isChecked()) {
            Dialog dialog = DialogUtils.createLoadingDialog(getHostActivity(), null, false, null);
            DialogUtils.showDialog(dialog);
            DownloadUtils.fetchContentLength(downloadInfo.url, downloadInfo.headers, new Consumer<Long>() {
                @Override
                public void accept(Long contentLength) {
                    ActivityUtils.runOnUiThread(getHostActivity(), () -> {
                        DialogUtils.dismissDialog(dialog);
                        if (contentLength > 0) {
                            if (contentLength >= 1024 * 1024 * 50) {
                                downloadInfo.parallel = true;
                            } else {
                                downloadInfo.parallel = false;
                            }
                            returnResult(downloadInfo);
                        } else {
                            Toast.makeText(getContext(), "fail to read content length, disable parallel and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            downloadInfo.parallel = false;
            returnResult(downloadInfo);
        }
    }

    private Map<String, String> parseHeaders(String headersStr) {
        if (StringUtils.isEmpty(headersStr)) {
            return new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        String[] lines = headersStr.split("\n");
        for (String line : lines) {
            int index = line.indexOf(":");
            if (index > 0) {
                headers.put(line.split(":")[0].trim(), line.substring(index + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Accepts only names ending in ".m3u8" that are at most 5 MiB (5,242,880 bytes). It returns a
     * new DownloadInfo built from the document URI and named "video.mp4". The form's fields and
     * location are not used.
     */
    public void selectFile(View view) {
        DocumentPickers.openDocument(getHostActivity(), null, new DocumentPickers.FileSelectCallback() {
            @Override
            public void onFileSelected(Uri uri, String name, long size) {
                if (!name.endsWith(".m3u8")) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (size > 1024 * 1024 * 5) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                DownloadInfo downloadInfo = new DownloadInfo(null, uri.toString());
                downloadInfo.fileName = "video.mp4";
                finishWithInfo(downloadInfo);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void finishWithInfo(DownloadInfo downloadInfo) {
        returnResult(downloadInfo);
    }

    public void selectLocation(View view) {
        LocationStore.select(getHostActivity(), false, new Consumer<DocumentFile>() {
            @Override
            public void accept(DocumentFile documentFile) {
                onLocationSelected(documentFile);
            }
        });
    }

    private void onLocationSelected(DocumentFile documentFile) {
        locationDir = documentFile;
        locationView.setText(LocationStore.getDisplayPath(locationDir));
    }

    /**
     * Sets RESULT_OK on the host activity, with the info stored under the key that parseResult
     * reads, then finishes.
     */
    private void returnResult(DownloadInfo downloadInfo) {
        Intent intent = new Intent();
        intent.putExtra("downloadInfo", downloadInfo);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Lets the user override the detected type. A later URL edit runs detection again and replaces
     * this choice.
     */
    public void selectTaskType(View view) {
        String[] taskTypeArray = new String[]{
                TaskType.Automatic.name(),
                TaskType.FLV_Live.name().replace("_", " "),
                TaskType.TS_Live.name().replace("_", " "),
        };
        DialogUtils.showSingleChoice(getHostActivity(), "Select Task Type", taskTypeArray, index -> {
            String taskType = taskTypeArray[index];
            taskTypeView.setText(taskType);
        });
    }
}
