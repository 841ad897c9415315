/*
 * Robolectric tests that build manifests inline through a helper, which adds a BaseURL of media/
 * under a fixed address. They check duration parsing, which sets and representations are kept and
 * in what order, URL resolution, SegmentTemplate number and time expansion, open-ended repeats,
 * the live and encrypted flags, and the JSON cache round trip. The media helper flattens a
 * representation's MediaInfo list into URLs, so each assertion compares the full URL list, init
 * segment first.
 */
package com.valretro.download.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valretro.download.core.DownloadTask;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import dash.DashUtils;

/**
 * The DASH rules the MPD tasks rest on: durations, manifest parsing, SegmentTemplate expansion
 * and the JSON cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MpdRulesTest {
    private static final String BASE = "http://127.0.0.1/v/a.mpd";

    /**
     * Wraps the sets in a single Period. attributes is pasted raw into the MPD element and may be
     * empty.
     */
    private static Mpd parse(String type, String attributes, String sets) throws Exception {
        return Mpd.parse(BASE, "<MPD type=\"" + type + "\" " + attributes + "><BaseURL>media/</BaseURL><Period>"
                + sets + "</Period></MPD>");
    }

    /**
     * Looks up by representation id and content type and keeps only each entry's media URL, in
     * list order.
     */
    private static List<String> media(Mpd mpd, String id, String type) {
        return mpd.getMediaList(id, type).stream().map(MediaInfo::getMediaUrl).collect(Collectors.toList());
    }

    @Test
    public void parsesIsoDurationsToWholeSeconds() {
        assertEquals(2, DashUtils.parseSeconds("PT2S"));
        // One minute plus 3.5 s is 63.5, and the fraction is dropped, giving 63.
        assertEquals(63, DashUtils.parseSeconds("PT1M3.5S"));
        // One day is 86400 s and one hour is 3600 s, so the total is 90000.
        assertEquals(90000, DashUtils.parseSeconds("P1DT1H"));
        assertEquals(0, DashUtils.parseSeconds(null));
    }

    @Test
    public void parsesSetsRepresentationsAndSegmentLists() throws Exception {
        // The text/vtt set is dropped, the video type comes from the mimeType, and "high" (720) is
        // listed before "low" (360) although the source order is reversed.
        Mpd mpd = parse("static", "mediaPresentationDuration=\"PT4S\"",
                "<AdaptationSet mimeType=\"video/mp4\">"
                        + "<Representation id=\"low\" height=\"360\"><BaseURL>low.mp4</BaseURL><SegmentBase/></Representation>"
                        + "<Representation id=\"high\" height=\"720\"><SegmentList><Initialization sourceURL=\"i.mp4\"/>"
                        + "<SegmentURL media=\"s1.m4s\"/><SegmentURL media=\"/abs/s2.m4s\"/></SegmentList></Representation>"
                        + "</AdaptationSet><AdaptationSet mimeType=\"text/vtt\"><Representation id=\"t\"><SegmentBase/>"
                        + "</Representation></AdaptationSet>");
        assertEquals(1, mpd.period.adaptationSetList.size());
        AdaptationSet video = mpd.period.adaptationSetList.get(0);
        assertEquals("video", video.contentType);
        assertEquals("high", video.representationList.get(0).id);
        assertEquals(Arrays.asList("http://127.0.0.1/v/media/i.mp4", "http://127.0.0.1/v/media/s1.m4s",
                "http://127.0.0.1/abs/s2.m4s"), media(mpd, "high", "video"));
        // A SegmentBase representation yields a single URL taken from its own BaseURL.
        assertEquals(Arrays.asList("http://127.0.0.1/v/media/low.mp4"), media(mpd, "low", "video"));
        assertFalse(mpd.isLive());
        assertFalse(mpd.isEncrypted());
    }

    @Test
    public void expandsSegmentTemplates() throws Exception {
        // For the video set, timescale 10 and startNumber 7 with the timeline S t=100 d=20 r=1
        // give times 100 and 120, and the next S d=30 follows at 140. This pairs numbers 7, 8 and
        // 9 with those times.
        Mpd mpd = parse("dynamic", "mediaPresentationDuration=\"PT5S\"",
                "<AdaptationSet contentType=\"video\"><ContentProtection schemeIdUri=\"urn:x\"/>"
                        + "<Representation id=\"v\" bandwidth=\"9\"><SegmentTemplate timescale=\"10\" startNumber=\"7\""
                        + " initialization=\"$RepresentationID$/init.mp4\" media=\"$Bandwidth$/$Number%03d$-$Time$.m4s\">"
                        + "<SegmentTimeline><S t=\"100\" d=\"20\" r=\"1\"/><S d=\"30\"/></SegmentTimeline>"
                        + "</SegmentTemplate></Representation></AdaptationSet>"
                        + "<AdaptationSet contentType=\"audio\"><SegmentTemplate media=\"a$Number$.m4s\" duration=\"2\"/>"
                        + "<Representation id=\"a\"/></AdaptationSet>");
        String base = "http://127.0.0.1/v/media/";
        // $Number%03d$ pads 7 to 007, $Bandwidth$ becomes 9, and $RepresentationID$ names the init
        // folder v.
        assertEquals(Arrays.asList(base + "v/init.mp4", base + "9/007-100.m4s", base + "9/008-120.m4s",
                base + "9/009-140.m4s"), media(mpd, "v", "video"));
        // The audio template sits on the AdaptationSet and is inherited. A 2 s duration over PT5S
        // gives three segments numbered from 1.
        assertEquals(Arrays.asList(base + "a1.m4s", base + "a2.m4s", base + "a3.m4s"), media(mpd, "a", "audio"));
        assertTrue(mpd.isLive());
        // Live follows type="dynamic", and encrypted follows the ContentProtection element.
        assertTrue(mpd.isEncrypted());
    }

    @Test
    public void expandsOpenEndedRepeatsToTheNextTimeOrThePeriodEnd() throws Exception {
        // With timescale 10, r=-1 repeats until the next S start. 20-unit steps from 0 give 0, 20
        // and 40 before 60. From 60, 10-unit steps run to the period end of 9 s, which is 90
        // units, giving 60, 70 and 80.
        Mpd mpd = parse("static", "mediaPresentationDuration=\"PT9S\"", "<AdaptationSet contentType=\"video\"><Representation id=\"v\">"
                + "<SegmentTemplate timescale=\"10\" media=\"$Time$.m4s\"><SegmentTimeline><S d=\"20\" r=\"-1\"/>"
                + "<S t=\"60\" d=\"10\" r=\"-1\"/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet>");
        String base = "http://127.0.0.1/v/media/";
        assertEquals(Arrays.asList(base + "0.m4s", base + "20.m4s", base + "40.m4s", base + "60.m4s", base + "70.m4s",
                base + "80.m4s"), media(mpd, "v", "video"));
    }

    @Test
    public void cachesManifestWithoutBackReferences() throws Exception {
        Mpd mpd = parse("dynamic", "", "<AdaptationSet contentType=\"audio\"><Representation id=\"a\">"
                + "<SegmentList><SegmentURL media=\"1.m4s\"/></SegmentList></Representation></AdaptationSet>");
        // The task folder for id 9 in the Robolectric app.
        String dir = DownloadTask.getTaskDir(RuntimeEnvironment.getApplication(), 9);
        new File(dir).mkdirs();
        Mpd.writeMpdToFile(dir, mpd);
        // The cache file name is the MD5 of the manifest URL plus .json. The path is built by
        // plain concatenation, so it relies on getTaskDir ending with a separator.
        String json = FileUtils.readFileToString(new File(dir + app.util.StringUtils.md5(BASE) + ".json"), "utf-8");
        // The JSON must hold neither a durationSecond field nor a fastjson $ref back-reference
        // from a set to its period.
        assertFalse(json, json.contains("durationSecond") || json.contains("\"period\":{\"$ref"));
        Mpd read = Mpd.readMpdFromFile(dir, BASE);
        // The set's link back to its period is not restored on read, yet URL resolution still
        // works from the cached data.
        assertNull(read.period.adaptationSetList.get(0).period);
        assertEquals(Arrays.asList("http://127.0.0.1/v/media/1.m4s"), media(read, "a", "audio"));
    }
}
