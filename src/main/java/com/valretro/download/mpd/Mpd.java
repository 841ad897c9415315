/*
 * Parses a DASH manifest into a tree of Period, AdaptationSet and Representation objects, and
 * stores that tree as JSON in a cache folder. parse reads the root attributes, resolves the root
 * BaseURL against the manifest address and parses only the first Period. The base URL is passed
 * down so each level can resolve its own. Queries find a representation by id and content type and
 * list its download items in order. Back-references are marked not to serialize, and
 * getRepresentation sets the adaptationSet link again on each match.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.JSON;

import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import annotation.JsonFieldAnnotation;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import dash.DashUtils;

public class Mpd implements Serializable {
    public final static String Type_Static = "static";
    public final static String Type_Dynamic = "dynamic";

    public String type;                     //dynamic或static
    public String mediaPresentationDuration;
    public String minimumUpdatePeriod;
    public String profiles;
    public Period period;                   //只解析第一个period

    public String mpdUrl;                   //原始地址，保存文件时用于生成文件名

    public static Mpd parse(String mpdUrl, String text) throws UnsupportedEncodingException, DocumentException {
        SAXReader saxReader = new SAXReader();
        //关闭外部实体，防止XXE
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // A reader that rejects a feature only prints the exception; parsing then goes ahead with
        // that feature left at its default.
        for (String feature : disabledFeatures) {
            try {
                saxReader.setFeature(feature, false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        // Naming the charset as "utf-8" is what declares UnsupportedEncodingException; the reader
        // then parses those bytes.
        Document document = saxReader.read(new ByteArrayInputStream(text.getBytes("utf-8")));
        Element rootElement = document.getRootElement();
        Mpd mpd = new Mpd();
        DashUtils.applyAttributes(mpd, rootElement);
        mpd.mpdUrl = mpdUrl;
        //解析BaseUrl
        Element baseURLElement = rootElement.element("BaseURL");
        // Without a root BaseURL, the manifest address itself is the base for relative URLs below.
        String baseURL = mpdUrl;
        if (baseURLElement != null) {
            baseURL = StringUtils.resolveUrl(mpdUrl, baseURLElement.getText());
        }
        List<Element> periodElementList = rootElement.elements("Period");
        for (Element periodElement : periodElementList) {
            // With no Period element the loop never runs and period stays null.
            mpd.period = Period.parse(mpd, baseURL, periodElement);
            break;      //仅获取第一个period
        }
        return mpd;
    }

    public static Mpd readMpdFromFile(String mediaCacheFolder, String uuid) throws IOException {
        // The file name is the MD5 of uuid plus ".json", joined to mediaCacheFolder with no
        // separator added, so the folder string must end with one; a missing file returns null
        // rather than throwing.
        File mpdFile = new File(mediaCacheFolder + StringUtils.md5(uuid) + ".json");
        if (!mpdFile.exists()) {
            return null;
        }
        return JSON.parseObject(FileUtils.readFileToString(mpdFile, "utf-8"), Mpd.class);
    }

    public static void writeMpdToFile(String mediaCacheFolder, Mpd mpd) throws IOException {
        // Named from mpd.mpdUrl, so readMpdFromFile finds this file only when given that same URL
        // as uuid.
        File mpdFile = new File(mediaCacheFolder + StringUtils.md5(mpd.mpdUrl) + ".json");
        FileUtils.writeStringToFile(mpdFile, JSON.toJSONString(mpd), "utf-8");
    }

    @JsonFieldAnnotation(serialize = false)
    public int getMinimumUpdatePeriodSecond() {
        if (StringUtils.isEmpty(minimumUpdatePeriod)) {
            // With no minimumUpdatePeriod the refresh interval defaults to 3 seconds.
            return 3;
        }
        return DashUtils.parseSeconds(minimumUpdatePeriod);
    }

    @JsonFieldAnnotation(serialize = false)
    public List<MediaInfo> getMediaList(String representationId, String contentType) {
        if (StringUtils.isEmpty(representationId)) {
            return new LinkedList<>();
        }
        Representation representation = getRepresentation(representationId, contentType);
        if (representation == null) {
            return new LinkedList<>();
        }
        // Items come in this order: SegmentBase media, then the SegmentList init and its segments,
        // then the template init and its segments. Representation.parse fills at most one of the
        // three.
        List<MediaInfo> mediaList = new LinkedList<>();
        if (representation.segmentBase != null) {
            mediaList.add(MediaInfo.parseMedia(representation.segmentBase.media, contentType));
        }
        if (representation.segmentList != null) {
            //找到init-stream
            if (representation.segmentList.initialization != null) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentList.initialization.sourceURL, contentType));
            }
            //找到其他连接
            for (SegmentURL segmentURL : representation.segmentList.segmentURLList) {
                mediaList.add(MediaInfo.parseMedia(segmentURL.media, contentType));
            }
        }
        if (representation.segmentTemplate != null) {
            if (!StringUtils.isEmpty(representation.segmentTemplate.initialization)) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentTemplate.initialization, contentType));
            }
            for (String mediaUrl : representation.segmentTemplate.segmentUrlList) {
                mediaList.add(MediaInfo.parseMedia(mediaUrl, contentType));
            }
        }
        return mediaList;
    }

    @JsonFieldAnnotation(serialize = false)
    public boolean isLive() {
        return Type_Dynamic.equals(type);
    }

    @JsonFieldAnnotation(serialize = false)
    public boolean isEncrypted() {
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            if (!adaptationSet.contentProtectionList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @JsonFieldAnnotation(serialize = false)
    public Representation getRepresentation(String representationId, String contentType) {
        // The first match in document order wins; id and the set's contentType must both match.
        // Since the adaptationSet link is not serialized, it is set here on every match before
        // returning.
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            for (Representation representation : adaptationSet.representationList) {
                if (representation.id.equals(representationId) &&
                        adaptationSet.contentType.equals(contentType)) {
                    representation.adaptationSet = adaptationSet;
                    return representation;
                }
            }
        }
        return null;
    }

}
