/*
 * Parses one DASH Representation, fills a missing frame rate, width or height from the adaptation
 * set, and attaches exactly one segment description. The first one found wins, in this order:
 * SegmentBase, SegmentList, SegmentTemplate in this element, then a SegmentTemplate on the parent
 * element. With none of these, parse returns null and the set drops the representation.
 * getSummaryInfo builds a short label from the attributes that are known.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;

import annotation.JsonFieldAnnotation;

import org.dom4j.Element;

import dash.DashUtils;

public class Representation implements Serializable {
    @JsonFieldAnnotation(serialize = false)
    public AdaptationSet adaptationSet;
    public String id;
    public String bandwidth;
    public String codecs;
    public String frameRate;        //为空时取AdaptationSet中的值
    public String scanType;         //视频
    public String audioSamplingRate; //音频采样率
    public String width;            //视频
    public String height;           //视频
    public String mimeType;         //视频或者音频
    public SegmentBase segmentBase; //可能为空
    public SegmentList segmentList;   //可能为空
    public SegmentTemplate segmentTemplate;  //可能为空

    public static Representation parse(AdaptationSet adaptationSet, String baseURL, Element element) {
        Representation representation = new Representation();
        // Set before SegmentTemplate.parse runs, since that code reaches the period through this
        // link; attributes are applied first because the template substitutes this
        // representation's id and bandwidth.
        representation.adaptationSet = adaptationSet;
        DashUtils.applyAttributes(representation, element);
        if (StringUtils.isEmpty(representation.frameRate)) {
            representation.frameRate = adaptationSet.frameRate;
        }
        if (StringUtils.isEmpty(representation.width)) {
            representation.width = adaptationSet.width;
        }
        if (StringUtils.isEmpty(representation.height)) {
            representation.height = adaptationSet.height;
        }
        Element baseURLElement = element.element("BaseURL");
        if (baseURLElement != null) {
            baseURL = StringUtils.resolveUrl(baseURL, baseURLElement.getText());
        }

        Element segmentBaseElement = element.element("SegmentBase");
        if (segmentBaseElement != null) {
            representation.segmentBase = SegmentBase.parse(baseURL, segmentBaseElement);
            return representation;
        }
        Element segmentListElement = element.element("SegmentList");
        if (segmentListElement != null) {
            representation.segmentList = SegmentList.parse(baseURL, segmentListElement);
            return representation;
        }
        Element segmentTemplateElement = element.element("SegmentTemplate");
        if (segmentTemplateElement != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseURL, segmentTemplateElement);
            return representation;
        }
        // A template on the AdaptationSet element is parsed again for each representation, with
        // that representation's id and bandwidth substituted.
        segmentTemplateElement = element.getParent().element("SegmentTemplate");   //找父节点的
        if (segmentTemplateElement != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseURL, segmentTemplateElement);
            return representation;
        }
        return null;                            //不认识的返回null
    }


    public String getSummaryInfo() {
        // Width 1920, height 1080 and bandwidth 5000000 with nothing else give "1920x1080 5000000
        // " with a trailing space; when none of these are known the result is "unknown".
        StringBuilder summaryInfo = new StringBuilder();
        if (!StringUtils.isEmpty(width)) {
            summaryInfo.append(width + "x" + height + " ");
        }
        if (!StringUtils.isEmpty(bandwidth)) {
            summaryInfo.append(bandwidth + " ");
        }
        if (!StringUtils.isEmpty(codecs)) {
            summaryInfo.append(codecs + " ");
        }
        if (!StringUtils.isEmpty(audioSamplingRate)) {
            summaryInfo.append(audioSamplingRate + " ");
        }
        if (summaryInfo.length() == 0) {
            summaryInfo.append("unknown");
        }
        return summaryInfo.toString();
    }
}
