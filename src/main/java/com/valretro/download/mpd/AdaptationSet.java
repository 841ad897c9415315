/*
 * Builds one DASH AdaptationSet from its XML element: attributes first, then protection entries,
 * then representations resolved against this set's base URL. Representations for which parse
 * returns null are skipped, and the rest are sorted tallest first. When no contentType was given,
 * it is worked out from the mime type or else from the representations. Period.parse later keeps
 * only sets classed as video or audio that have at least one representation.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import annotation.JsonFieldAnnotation;

import org.dom4j.Element;

import dash.DashUtils;

public class AdaptationSet implements Serializable {
    public static final String ContentType_Video = "video";
    public static final String ContentType_Audio = "audio";
    /**
     * Points back to the owning Period, which also lists this set; it is marked not to serialize.
     */
    @JsonFieldAnnotation(serialize = false)
    public Period period;
    public String par;
    public String sar;
    public String startWithSAP;
    public String maxWidth;
    public String maxHeight;
    public String frameRate;
    public String lang;
    public String contentType;              //视频或者音频
    public String mimeType;
    public String codecs;                   //视频或者音频
    public String audioSamplingRate;        //音频
    public String width;                    //视频
    public String height;                   //视频
    public List<ContentProtection> contentProtectionList = new LinkedList<>();
    public List<Representation> representationList = new LinkedList<>();

    public static AdaptationSet parse(Period period, String baseURL, Element element) {
        AdaptationSet adaptationSet = new AdaptationSet();
        // Set before representations are parsed, since SegmentTemplate.parse reaches the period
        // through representation.adaptationSet to get the duration.
        adaptationSet.period = period;
        DashUtils.applyAttributes(adaptationSet, element);
        List<Element> contentProtectionElementList = element.elements("ContentProtection");
        for (Element contentProtectionElement : contentProtectionElementList) {
            //分析加密信息
            ContentProtection contentProtection = ContentProtection.parse(contentProtectionElement);
            adaptationSet.contentProtectionList.add(contentProtection);
        }
        // A child BaseURL is resolved against the inherited one and replaces it for the
        // representations below.
        Element baseURLElement = element.element("BaseURL");
        if (baseURLElement != null) {
            baseURL = StringUtils.resolveUrl(baseURL, baseURLElement.getText());
        }
        List<Element> representationElementList = element.elements("Representation");
        for (Element representationElement : representationElementList) {
            Representation representation = Representation.parse(adaptationSet, baseURL, representationElement);
            if (representation != null) {
                adaptationSet.representationList.add(representation);
            }
        }
        //按分辨率降序(从大到小)排序，保证最前面的是最大的
        adaptationSet.representationList.sort((o1, o2) -> {
            if (o1.height != null && o2.height != null) {
                try {
                    int resolution1 = Integer.parseInt(o1.height);
                    int resolution2 = Integer.parseInt(o2.height);
                    if (resolution1 > resolution2) {
                        return -1;
                    } else if (resolution1 < resolution2) {
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        });
        //判断是否是音频或视频
        if (StringUtils.isEmpty(adaptationSet.contentType) && adaptationSet.mimeType != null) {
            if (adaptationSet.mimeType.contains("video/")) {
                adaptationSet.contentType = ContentType_Video;
            }
            if (adaptationSet.mimeType.contains("audio/")) {
                adaptationSet.contentType = ContentType_Audio;
            }
        }
        // Falls back to the representations in list order: the first one giving any clue decides,
        // checking its mime type, then a sampling rate, then width and height together.
        if (StringUtils.isEmpty(adaptationSet.contentType)) {
            for (Representation representation : adaptationSet.representationList) {
                if (representation.mimeType != null) {
                    if (representation.mimeType.contains("video/")) {
                        adaptationSet.contentType = ContentType_Video;
                        break;
                    }
                    if (representation.mimeType.contains("audio/")) {
                        adaptationSet.contentType = ContentType_Audio;
                        break;
                    }
                }
                if (!StringUtils.isEmpty(representation.audioSamplingRate)) {
                    adaptationSet.contentType = ContentType_Audio;
                    break;
                }
                if (!StringUtils.isEmpty(representation.width)
                        && !StringUtils.isEmpty(representation.height)) {
                    adaptationSet.contentType = ContentType_Video;
                    break;
                }
            }
        }
        return adaptationSet;
    }
}
