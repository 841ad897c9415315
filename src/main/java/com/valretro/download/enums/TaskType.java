package com.valretro.download.enums;

/**
 * Task type picked in the new-task form; labels show "_" as " ".
 */
public enum TaskType {
    Automatic, FLV_Live, TS_Live
}
