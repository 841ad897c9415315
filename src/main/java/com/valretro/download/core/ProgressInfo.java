package com.valretro.download.core;

/**
 * Progress of a running task: speed in bytes per second and the text shown for it.
 */
public final class ProgressInfo {
    private long speed;
    private String progressText;

    public synchronized void setProgress(long speed, String progressText) {
        this.speed = speed;
        this.progressText = progressText;
    }

    public synchronized long getSpeed() {
        return speed;
    }

    public synchronized String getProgressText() {
        return progressText;
    }
}
