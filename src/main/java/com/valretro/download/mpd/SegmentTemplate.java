/*
 * Expands a DASH SegmentTemplate into the full list of segment URLs for one representation.
 * RepresentationID and Bandwidth placeholders are replaced in the init and media templates, and
 * both are resolved against the base URL. Then either the SegmentTimeline is walked entry by
 * entry, or, without one, the period duration divided by the segment duration gives the count.
 * Segment numbers start at startNumber and rise by one across all timeline entries.
 */
package com.valretro.download.mpd;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class SegmentTemplate implements Serializable {
    public String initialization;
    public List<String> segmentUrlList = new LinkedList<>();

    /**
     * Returns url unchanged when it has no Number placeholder. For $Number%05d$, format is "%05d"
     * and formatStr "05", so '0' is the pad and 5 the width: 42 becomes "00042". Every occurrence
     * of the exact placeholder text found is replaced.
     */
    private static String fillNumber(String url, int number) {
        String placeholder = "$Number$";
        String fillNumberValue;
        if (url.contains(placeholder)) {
            fillNumberValue = number + "";
        } else if (url.contains("$Number%")) {
            Pattern pattern = Pattern.compile("\\$Number(.*?)\\$");
            Matcher matcher = pattern.matcher(url);
            matcher.find();
            String format = matcher.group(1);
            //$Number%02d$ , $Number%01d$ , $Number%03d$
            String formatStr = format.replace("%", "").replace("d", "");    // ,formatStr = "01"
            char fillChar = formatStr.charAt(0);
            int desLength = Integer.parseInt(formatStr.substring(1));
            //用填充字符在前面补齐到指定长度
            for (fillNumberValue = number + ""; fillNumberValue.length() < desLength;
                 fillNumberValue = fillChar + fillNumberValue) {
            }
            placeholder = "$Number" + format + "$";
        } else {
            return url;
        }
        return url.replace(placeholder, fillNumberValue);
    }

    public static SegmentTemplate parse(Representation representation, String baseURL, Element element) {
        SegmentTemplate segmentTemplate = new SegmentTemplate();
        String initialization = element.attributeValue("initialization");
        if (!StringUtils.isEmpty(initialization)) {
            if (initialization.contains("$RepresentationID$")) {
                initialization = initialization.replace("$RepresentationID$", representation.id);
            }
            if (initialization.contains("$Bandwidth$")) {
                initialization = initialization.replace("$Bandwidth$", representation.bandwidth);
            }
            segmentTemplate.initialization = StringUtils.resolveUrl(baseURL, initialization);
        }
        String media = element.attributeValue("media");
        if (media.contains("$RepresentationID$")) {
            media = media.replace("$RepresentationID$", representation.id);
        }
        if (media.contains("$Bandwidth$")) {
            media = media.replace("$Bandwidth$", representation.bandwidth);
        }
        media = StringUtils.resolveUrl(baseURL, media);
        Element timeLine = element.element("SegmentTimeline");
        if (timeLine != null) {
            int startNumber = Integer.parseInt(element.attributeValue("startNumber", "1")); //要从1数起
            long lastTime = 0;
            List<Element> elements = timeLine.elements("S");
            for (Element sElement : elements) {
                // d, t and r default to 0 when absent, and an r of 0 yields one segment.
                long duration = Long.parseLong(sElement.attributeValue("d", "0"));
                long time = Long.parseLong(sElement.attributeValue("t", "0"));              //$Time*$
                long repeatTime = Long.parseLong(sElement.attributeValue("r", "0"));   //r是重复次数
                // A t on an entry moves the clock there; otherwise the entry continues from where
                // the previous one ended.
                if (time > 0) {
                    lastTime = time; //有t时以t为起始时间
                }
                // A negative r repeats until the next entry's t, or, if there is none, until
                // presentationTimeOffset plus the period length in timescale units. The count is a
                // ceiling division: lastTime 0, d 90000 and end 900000 give (900000 + 89999) /
                // 90000 - 1 = 9, so ten segments.
                if (repeatTime < 0 && duration > 0) {
                    //r=-1: 重复到下一个S的t, 没有时到Period结束
                    int next = elements.indexOf(sElement) + 1;
                    long end = next < elements.size() && elements.get(next).attributeValue("t") != null
                            ? Long.parseLong(elements.get(next).attributeValue("t"))
                            : Long.parseLong(element.attributeValue("presentationTimeOffset", "0"))
                            + (long) (representation.adaptationSet.period.getDurationSecond() * Double.parseDouble(element.attributeValue("timescale", "1")));
                    repeatTime = (end - lastTime + duration - 1) / duration - 1;
                }
                long segmentTime = lastTime;
                // Runs repeatTime + 1 times; $Time$ receives each segment's start in timescale
                // units, and only that exact form is replaced.
                for (long rIndex = 0; rIndex <= repeatTime; rIndex++) {
                    //$Number$ 、 $Time*$
                    String mediaUrl = media;
                    mediaUrl = fillNumber(mediaUrl, startNumber);   //先填充$Number*$
                    if (mediaUrl.contains("$Time$")) {
                        mediaUrl = mediaUrl.replace("$Time$", segmentTime + "");
                    }
                    segmentTemplate.segmentUrlList.add(mediaUrl);
                    segmentTime = segmentTime + duration;
                    startNumber++;
                }
                lastTime = lastTime + duration * (repeatTime + 1);//兼容两种形式，因为time(如果非第一次)等于上一帧后的时间
            }
        } else {
            // Without a timeline, duration/timescale is the segment length in seconds: 180000 at
            // timescale 90000 is 2 s, so a 61 s period gives ceil(30.5) = 31 segments. Only Number
            // placeholders are filled in this branch.
            double duration = Double.parseDouble(element.attributeValue("duration"));
            String timeScaleStr = element.attributeValue("timescale", "1");
            double timescale = Double.parseDouble(timeScaleStr);
            duration = duration / timescale;
            Period period = representation.adaptationSet.period;
            int segmentCount = (int) Math.ceil(period.getDurationSecond() / duration);
            int startNumber = Integer.parseInt(element.attributeValue("startNumber", "1")); //要从1数起
            for (int i = 0; i < segmentCount; i++) {
                String mediaUrl = media;
                mediaUrl = fillNumber(mediaUrl, startNumber);   //先填充$Number*$
                segmentTemplate.segmentUrlList.add(mediaUrl);
                startNumber++;
            }
        }
        return segmentTemplate;
    }
}
