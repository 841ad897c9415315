/*
 * Holds one SegmentURL entry of a SegmentList: its mediaRange text as written and its media
 * address, which may be relative and is resolved against the given base URL.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;

import org.dom4j.Element;

public class SegmentURL implements Serializable {
    public String mediaRange;
    public String media;                    //可能为相对地址，需要组合

    public static SegmentURL parse(String baseURL, Element element) {
        SegmentURL segmentURL = new SegmentURL();
        segmentURL.mediaRange = element.attributeValue("mediaRange");
        segmentURL.media = StringUtils.resolveUrl(baseURL,element.attributeValue("media"));
        return segmentURL;
    }
}
