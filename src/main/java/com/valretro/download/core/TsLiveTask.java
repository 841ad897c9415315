package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

/**
 * Type 8: records an endless MPEG-TS stream, as FlvLiveTask does for FLV.
 */
public final class TsLiveTask extends FlvLiveTask {

    public TsLiveTask(DownloadService service, long id) {
        super(service, id);
    }

    @Override
    String getExtension() {
        return ".ts";
    }
}
