/*
 * Starts the system document pickers from a BaseActivity. Each method puts its intent, its parsing
 * of the returned Intent and its result handling in a ResultContract passed to
 * BaseActivity.pushResultCallback. createDocument and openDocumentTree pass the returned Uri to a
 * Consumer only on success. openDocument also looks up the chosen file's name and size, and
 * reports an unsuccessful pick as a cancel.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import activitybase.BaseActivity;
import activitybase.ResultContract;

import java.util.function.Consumer;

public final class DocumentPickers {

    /**
     * 创建新文档，成功后回调其 Uri
     *
     * @param baseActivity 父容器
     * @param mimeType     文档类型，可为空
     * @param fileName     默认文件名
     * @param callback     回调函数
     */
    public static void createDocument(BaseActivity baseActivity, String mimeType, String fileName, Consumer<Uri> callback) {
        baseActivity.pushResultCallback(new ResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // A null or empty mimeType leaves the intent type unset.
                if (!StringUtils.isEmpty(mimeType)) {
                    intent.setType(mimeType);
                }
                // The suggested name for the new document.
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onResult(boolean success, Uri result) {
                if (success) {
                    callback.accept(result);
                }
            }
        });
    }

    /**
     * 这个是获取文件夹权限的
     *
     * @param baseActivity 父容器
     */
    public static void openDocumentTree(BaseActivity baseActivity, Consumer<Uri> callback) {
        baseActivity.pushResultCallback(new ResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks for read and write access to the chosen directory tree.
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public void onResult(boolean success, Uri result) {
                if (success) {
                    callback.accept(result);
                }
            }
        });
    }

    /**
     * 打开文件选择，获取既有文档
     *
     * @param baseActivity       根
     * @param fileSelectCallback 回调函数
     */
    public static void openDocument(BaseActivity baseActivity, String[] limitFileTypes, FileSelectCallback fileSelectCallback) {
        baseActivity.pushResultCallback(new ResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                // 创建打开文档的 Intent
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); // 不支持多选
                intent.setType("*/*"); // 设置 MIME 类型，这里使用通用类型
                if (limitFileTypes != null && limitFileTypes.length > 0) {
                    String[] fileTypes = new String[limitFileTypes.length];
                    for (int i = 0; i < limitFileTypes.length; i++) {
                        fileTypes[i] = FileUtils2.getMimeType("*." + limitFileTypes[i]);
                    }
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes); // 限定可选的 MIME 类型
                }
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                // 获取选中的文件URI
                return data.getData();
            }

            @Override
            public void onResult(boolean success, Uri result) {
                if (success) {
                    // 查询文件名和文件大小
                    String[] selectFile = ContentQueryUtils.queryColumns(baseActivity, result, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    // If the query returns nothing or not exactly two values, neither
                    // onFileSelected nor onCancel is called.
                    if (selectFile != null && selectFile.length == 2) {
                        // A missing name becomes an empty string. A missing or unparsable size
                        // becomes 0, so a size of abc is logged and reported as 0.
                        String displayName = "";
                        long size = 0;
                        // 获取文件名
                        if (selectFile[0] != null) {
                            displayName = selectFile[0];
                        }
                        // 获取文件大小
                        if (selectFile[1] != null) {
                            try {
                                size = Long.valueOf(selectFile[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        fileSelectCallback.onFileSelected(result, displayName, size);
                    }

                } else {
                    // Any unsuccessful result, not only a user cancel, is reported here.
                    fileSelectCallback.onCancel();
                }
            }
        });
    }

    /**
     * Outcome of openDocument: onFileSelected with the Uri, display name and byte size, or
     * onCancel when the picker returns unsuccessfully.
     */
    public interface FileSelectCallback {
        void onFileSelected(Uri fileUri, String displayName, long size);

        void onCancel();
    }

}
