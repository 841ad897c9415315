/*
 * Describes one item to download for a representation, tagged video or audio. Each factory sets
 * exactly one of initialization or media, and getMediaUrl returns media when it is non-empty and
 * otherwise initialization.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;

import annotation.JsonFieldAnnotation;

public class MediaInfo implements Serializable {
    public String initialization;       //可空
    public String media;                //可空
    public String contentType;          //video or audio
    public String filePath;

    public static MediaInfo parseInitialization(String initialization, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.initialization = initialization;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    public static MediaInfo parseMedia(String media, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.media = media;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    @JsonFieldAnnotation(serialize = false)
    public String getMediaUrl() {
        return !StringUtils.isEmpty(media) ? media : initialization;
    }
}
