/*
 * Holds the first DASH Period: its duration and the adaptation sets worth downloading. parse
 * resolves the period BaseURL against the one handed down and parses each AdaptationSet with it.
 * It keeps only sets that have representations and are classed as video or audio.
 * getDurationSecond reads the period's own duration or falls back to the manifest-wide one through
 * the mpd back-reference.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import annotation.JsonFieldAnnotation;

import org.dom4j.Element;

import dash.DashUtils;

public class Period implements Serializable {
    @JsonFieldAnnotation(serialize = false)
    public Mpd mpd;
    public String duration;
    public List<AdaptationSet> adaptationSetList = new LinkedList<>();


    public static Period parse(Mpd mpd, String baseURL, Element element) {
        Period period = new Period();
        period.mpd = mpd;
        period.duration = element.attributeValue("duration");
        Element baseURLElement = element.element("BaseURL");
        // superBaseURL is the base that every adaptation set of this period resolves against.
        String superBaseURL = baseURL;
        if (baseURLElement != null) {
            superBaseURL = StringUtils.resolveUrl(baseURL, baseURLElement.getText());
        }
        List<Element> adaptationSetElementList = element.elements("AdaptationSet");
        for (Element adaptationSetElement : adaptationSetElementList) {
            AdaptationSet adaptationSet = AdaptationSet.parse(period, superBaseURL, adaptationSetElement);
            //1.没有内容就过滤
            //2.不是视频和音频的过滤，不能用mimeType，因为值不等于video或者audio
            if (!adaptationSet.representationList.isEmpty() &&
                    (AdaptationSet.ContentType_Video.equals(adaptationSet.contentType) ||
                            AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType))) {
                period.adaptationSetList.add(adaptationSet);
            }
        }
        return period;
    }

    @JsonFieldAnnotation(serialize = false)
    public double getDurationSecond() {
        String str = duration;
        if (StringUtils.isEmpty(str)) {
            str = mpd.mediaPresentationDuration;
        }
        return DashUtils.parseSeconds(str);
    }

}
