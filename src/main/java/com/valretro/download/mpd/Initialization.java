/*
 * Holds a SegmentList's initialization segment: its byte range as written and its sourceURL
 * resolved against the given base URL.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;

import org.dom4j.Element;

public class Initialization implements Serializable {
    public String range;
    public String sourceURL;

    public static Initialization parse(String baseURL, Element element) {
        Initialization initialization = new Initialization();
        initialization.range = element.attributeValue("range");
        String sourceURL = element.attributeValue("sourceURL");
        initialization.sourceURL = StringUtils.resolveUrl(baseURL, sourceURL);
        return initialization;
    }
}
