/*
 * Describes one playlist entry. Playlists pass between activities as JSON, so the field names act
 * as the JSON keys.
 */
package com.valretro.player;

import java.io.Serializable;
import java.util.Map;

public class PlayListItem implements Serializable {
    /**
     * 显示的标题
     */
    public String title;
    /**
     * 视频地址
     */
    public String videoUri;
    /**
     * 所在页面链接
     */
    public String pageUrl;
    /**
     * 视频时长
     */
    public String duration;
    /**
     * 音视频URL的http headers
     */
    public Map<String, String> headers;
}
