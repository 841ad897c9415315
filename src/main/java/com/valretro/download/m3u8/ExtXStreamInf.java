/*
 * Parses the lines of one variant stream entry: the attributes of its EXT-X-STREAM-INF tag line
 * and the URI line that follows, resolved against the playlist URL. AUDIO, VIDEO and SUBTITLES
 * keep the group ids that tie the variant to ExtXMedia renditions with the same GROUP_ID, and
 * getSummaryInfo builds a short label from resolution and codecs.
 */
package com.valretro.download.m3u8;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import annotation.JsonFieldAnnotation;

import json.M3U8Utils;

/**
 * #EXT-X-STREAM-INF:PROGRAM-ID=1, BANDWIDTH=200000 media/gear0/prog_index.mp4
 */
public class ExtXStreamInf implements Serializable {

    /**
     * 格式：4096x2160
     */
    public String RESOLUTION;
    public String CODECS;

    /**
     * 带宽，单位bps
     */
    public String BANDWIDTH;

    /**
     * AUDIO的GROUP-ID
     */
    public String AUDIO;
    /**
     * VIDEO的GROUP-ID
     */
    public String VIDEO;

    /**
     * SUBTITLES的GROUP-ID
     */
    public String SUBTITLES;

    public String url;

    public static ExtXStreamInf parse(String baseUrl, List<String> lines) {
        ExtXStreamInf info = new ExtXStreamInf();
        for (String line : lines) {
            // Other # lines are ignored; a line without # is taken as the variant URI, and the
            // last such line wins.
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    Map<String, String> attributes = M3U8Utils.parseAttributes(line);
                    info.RESOLUTION = attributes.get("RESOLUTION");
                    info.CODECS = attributes.get("CODECS");
                    info.BANDWIDTH = attributes.get("BANDWIDTH");
                    info.AUDIO = attributes.get("AUDIO");
                    info.VIDEO = attributes.get("VIDEO");
                    info.SUBTITLES = attributes.get("SUBTITLES");
                    // The unknown default is applied only when the tag line is present; without it
                    // RESOLUTION stays null.
                    if (StringUtils.isEmpty(info.RESOLUTION)) {
                        info.RESOLUTION = "unknown";
                    }
                }
            } else {
                info.url = StringUtils.resolveUrl(baseUrl, line);
            }
        }

        return info;
    }

    @JsonFieldAnnotation(serialize = false)
    public String getSummaryInfo(){
        // RESOLUTION 1920x1080 with CODECS avc1.64001f gives 1920x1080 avc1.64001f; without codecs
        // only the resolution is returned.
        String result = RESOLUTION;
        if (!StringUtils.isEmpty(CODECS)){
            result += " " + CODECS;
        }
        return result;
    }

}
