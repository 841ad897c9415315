package json;

import com.valretro.download.m3u8.ExtInf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text helpers of the HLS model: the attribute lists of its tags, and a playlist written back.
 */
public final class M3U8Utils {

    /**
     * Reads the attribute list of a tag line such as
     * {@code #EXT-X-KEY:METHOD=AES-128,URI="https://a/k?x=1,2",IV=0x01}: names as written, values
     * without their quotes; commas inside quotes stay in the value.
     */
    public static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new LinkedHashMap<>();
        int colon = line.indexOf(':');
        if (colon < 0) {
            return attributes;
        }
        String list = line.substring(colon + 1);
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                int eq = part.indexOf("=");
                if (eq > 0) {
                    attributes.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return attributes;
    }

    /**
     * A complete VOD playlist of the given segments, in order, each init segment (EXT-X-MAP)
     * before the first segment that uses it.
     */
    public static String toM3U8Content(List<ExtInf> extInfList) {
        double max = 0;
        for (ExtInf extInf : extInfList) {
            max = Math.max(max, extInf.duration);
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append((long) Math.ceil(max)).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        String map = null;
        for (ExtInf extInf : extInfList) {
            // 初始化段变化时写出 EXT-X-MAP
            if (extInf.extXMap != null && !extInf.extXMap.URI.equals(map)) {
                map = extInf.extXMap.URI;
                sb.append("#EXT-X-MAP:URI=\"").append(map).append("\"\n");
            }
            sb.append("#EXTINF:").append(extInf.duration).append(",\n").append(extInf.url).append('\n');
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }
}
