/*
 * Robolectric tests for M3U8.parse and the local playlist writer, with playlist text given inline.
 * They check that variants come out in a different order from the source text, that quoted
 * attribute values keep their commas, and that relative URIs resolve against the playlist address.
 * They also cover key carry-over and METHOD=NONE, the local playlist written from downloaded
 * segments only, and offset-less byte ranges.
 */
package com.valretro.download.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3U8ParseTest {

    @Test
    public void masterPlaylistListsVariantsLargestFirstAndAudioGroups() {
        String master = "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"aud\"\n"
                + "https://cdn.example/hd/index.m3u8\n";
        // The 360p variant comes first in the text, yet get(0) below must be the 720p one, so the
        // order comes from the parser.
        M3U8 m3u8 = M3U8.parse("https://v.example/path/master.m3u8", master);
        assertTrue(m3u8.isMaster());
        assertEquals(2, m3u8.EXT_X_STREAM_INF_LIST.size());
        ExtXStreamInf best = m3u8.EXT_X_STREAM_INF_LIST.get(0);
        assertEquals("1280x720", best.RESOLUTION);
        // An absolute variant URI stays as written.
        assertEquals("https://cdn.example/hd/index.m3u8", best.url);
        ExtXStreamInf low = m3u8.EXT_X_STREAM_INF_LIST.get(1);
        // a quoted value keeps its comma
        assertEquals("avc1.4d401e,mp4a.40.2", low.CODECS);
        // A relative URI resolves against the master's directory, /path/.
        assertEquals("https://v.example/path/low/index.m3u8", low.url);
        // The one EXT-X-MEDIA entry is found by its type and GROUP-ID "aud".
        assertEquals(1, m3u8.getGroupExtXMedia("AUDIO", "aud").size());
    }

    @Test
    public void mediaPlaylistReadsSegmentsKeysAndEnd() {
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin?a=1,b=2\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:9.5,\nseg0.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n"
                + "#EXTINF:4.25,\nhttps://other.example/seg1.ts\n"
                + "#EXT-X-ENDLIST\n";
        M3U8 m3u8 = M3U8.parse("https://v.example/path/index.m3u8", media);
        assertFalse(m3u8.isMaster());
        assertFalse(m3u8.isLive());
        assertEquals(10, m3u8.EXT_X_TARGETDURATION);
        assertEquals(2, m3u8.EXT_INF_LIST.size());
        ExtInf first = m3u8.EXT_INF_LIST.get(0);
        assertEquals(9.5, first.duration, 0);
        assertEquals("https://v.example/path/seg0.ts", first.url);
        // The key URI resolves against the playlist's directory and keeps its quoted commas whole.
        assertEquals("https://v.example/path/key.bin?a=1,b=2", first.extXKey.URI);
        assertEquals("0x000102030405060708090a0b0c0d0e0f", first.extXKey.IV);
        // METHOD=NONE ends the key, so the segment after it carries no key at all.
        assertNull(m3u8.EXT_INF_LIST.get(1).extXKey);
        // The playlist still reports AES-128 although its last segment is clear.
        assertEquals("AES-128", m3u8.getEncryptMethod());
        // a base address without a path resolves from its root
        assertEquals("https://v.example/seg0.ts", M3U8.parse("https://v.example", media).EXT_INF_LIST.get(0).url);
    }

    @Test
    public void localPlaylistListsOnlyDownloadedSegments() throws Exception {
        // with the init segment (EXT-X-MAP) that the segments use
        M3U8 m3u8 = M3U8.parse("https://v.example/i.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:9.5,\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n");
        File dir = Files.createTempDirectory("seg").toFile();
        // Only the second segment is written into the folder, so the local playlist must list just
        // b.ts.
        FileUtils.writeStringToFile(new File(dir, m3u8.EXT_INF_LIST.get(1).getFileName()), "x", StandardCharsets.UTF_8);
        File local = new File(dir, "local.m3u8");
        m3u8.toLocalM3U8File(local, dir.getPath());
        String text = FileUtils.readFileToString(local, StandardCharsets.UTF_8);
        // The target duration follows the one listed segment's 4 seconds, the duration is
        // rewritten as 4.0, the sequence restarts at 0, and the map and segment use local file
        // names.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-MAP:URI=\""
                + m3u8.EXT_INF_LIST.get(1).extXMap.getFileName() + "\"\n#EXTINF:4.0,\n" + m3u8.EXT_INF_LIST.get(1).getFileName() + "\n#EXT-X-ENDLIST\n", text);
    }

    @Test
    public void byteRangeWithoutOffsetFollowsThePreviousSubRange() {
        // The first sub-range covers bytes 0 to 999. The second has no offset and must start where
        // the first ended.
        M3U8 m3u8 = M3U8.parse("https://v.example/i.m3u8", "#EXTM3U\n#EXTINF:4,\n#EXT-X-BYTERANGE:1000@0\nall.ts\n"
                + "#EXTINF:4,\n#EXT-X-BYTERANGE:1000\nall.ts\n#EXT-X-ENDLIST\n");
        assertEquals(1000, m3u8.EXT_INF_LIST.get(1).getByteRangeOffset());
        // Both sub-ranges share one URL, so distinct file names keep the second from overwriting
        // the first.
        assertFalse(m3u8.EXT_INF_LIST.get(0).getFileName().equals(m3u8.EXT_INF_LIST.get(1).getFileName()));
    }
}
