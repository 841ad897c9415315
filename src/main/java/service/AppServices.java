package service;

import com.valretro.download.core.Plan;

import downloadconfig.DownloadHandler;
import downloadconfig.DownloadHandlers;

/**
 * The services the application registers at start.
 */
public final class AppServices {

    /**
     * The filter holds the FLV-live and TS-live checks; it becomes the download handler.
     */
    public static void setUrlFilter(DownloadHandler filter) {
        DownloadHandlers.set(filter);
    }

    /**
     * Download tasks in the list, finished ones included.
     */
    public static int getTaskCount() {
        return Plan.getPlanList().size();
    }
}
