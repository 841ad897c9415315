/*
 * Parses one EXT-X-MEDIA tag line, describing an alternative audio or subtitle rendition, into its
 * type, group id, name, language and resolved URI.
 */
package com.valretro.download.m3u8;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

import annotation.JsonFieldAnnotation;

import json.M3U8Utils;

public class ExtXMedia implements Serializable {
    /**
     * 媒体类型：AUDIO 或 SUBTITLES
     */
    public String TYPE;
    /**
     * 分组ID
     */
    public String GROUP_ID;
    /**
     * 用户可读的名称
     */
    public String NAME;
    /**
     * 语言
     */
    public String LANGUAGE;

    /**
     * 如果为空，则使用EXT-X-STREAM-INF的URI
     */
    public String URI;

    public static final String Type_AUDIO = "AUDIO";
    public static final String Type_SUBTITLES = "SUBTITLES";

    public static ExtXMedia parse(String baseUrl, String line){
        ExtXMedia extXMedia = new ExtXMedia();
        Map<String,String> attributes = M3U8Utils.parseAttributes(line);

        extXMedia.TYPE = attributes.get("TYPE");
        // The tag attribute is GROUP-ID; it is stored in GROUP_ID.
        extXMedia.GROUP_ID = attributes.get("GROUP-ID");
        extXMedia.NAME = attributes.get("NAME");
        extXMedia.LANGUAGE = attributes.get("LANGUAGE");

        // The URI is resolved only when present and otherwise stays null.
        if (attributes.get("URI") != null){
            extXMedia.URI = StringUtils.resolveUrl(baseUrl,attributes.get("URI"));
        }

        // A missing or empty NAME becomes unknown, so summaries of parsed entries start with a
        // name.
        if (StringUtils.isEmpty(extXMedia.NAME)){
            extXMedia.NAME = "unknown";
        }

        return extXMedia;
    }

    @JsonFieldAnnotation(serialize = false)
    public String getSummaryInfo(){
        // NAME English with LANGUAGE en gives English en; without a language only the name is
        // returned.
        String result = NAME;
        if (!StringUtils.isEmpty(LANGUAGE)){
            result += " " + LANGUAGE;
        }
        return result;
    }
}
