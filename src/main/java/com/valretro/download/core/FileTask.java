package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

import java.io.File;

/**
 * Type 1: one HTTP download, continued with a Range request after a pause.
 */
public final class FileTask extends DownloadTask {

    public FileTask(DownloadService service, long id) {
        super(service, id);
    }

    @Override
    protected void download() throws Exception {
        File file = new File(taskDir + "file_downloading");
        downloadedBytes = file.length();
        fetchRange(plan.url, file, 0, -1);
        onReceived(0, true);
        complete(file);
    }
}
