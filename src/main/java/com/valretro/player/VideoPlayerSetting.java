/*
 * Holds player options passed to VideoPlayerActivity as a Serializable extra. getDefault fills in
 * the subtitle font size and background colour, while the bare constructor leaves the size at 0
 * and the colour null.
 */
package com.valretro.player;

import java.io.Serializable;

public class VideoPlayerSetting implements Serializable {

    /**
     * 播放循环模式
     */
    public static final String CycleMode_None   = "None";
    public static final String CycleMode_Cycle  = "Cycle";
    public static final String CycleMode_Single = "Single";
    public static final String CycleMode_Random = "Random";
    /**
     * 循环模式 ：列表循环，单个，随机,无
     */
    public String cycleMode = CycleMode_None;
    /**
     * 字幕字体大小
     */
    public int subtitleFontSize;
    /**
     * 字幕背景透明度
     */
    public String subtitleBackgroundTransparency;
    /**
     * 自动匹配字幕的keyword
     */
    public String autoSubtitleKeyword;
    /**
     * 自动匹配的语言
     */
    public String autoSubtitleLan;

    public static VideoPlayerSetting getDefault() {
        VideoPlayerSetting setting = new VideoPlayerSetting();
        setting.subtitleFontSize = 20;
        setting.subtitleBackgroundTransparency = "#bb000000";
        setting.autoSubtitleLan = null;
        return setting;
    }


}
