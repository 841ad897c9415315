/*
 * Lists the player's controls and binds each one to the id of the view that stands for it, so code
 * holding a ControlType can find that view through getViewId. Each constant gets its id once, at
 * construction, and the id never changes.
 */
package com.valretro.player;

import player.ViewIds;

public enum ControlType {
    /**
     * 退出
     */
    Close(ViewIds.close),
    /**
     * a-b重复播放
     */
    ABRepeat(ViewIds.abRepeat),
    /**
     * 投音频到设备
     */
    Cast(ViewIds.cast),
    /**
     * 切换音轨
     */
    AudioTrack(ViewIds.audioTrack),
    /**
     * 切换字幕
     */
    Subtitle(ViewIds.subtitle),
    /**
     * 切换播放列表
     */
    PlayList(ViewIds.playList),
    /**
     * 迷你播放窗口
     */
    PictureInPicture(ViewIds.pictureInPicture),
    /**
     * 切换循环模式
     */
    RepeatType(ViewIds.repeatType),
    /**
     * 变更播放速度
     */
    Speed(ViewIds.speed),
    /**
     * 切换缩放模式
     */
    ScaleType(ViewIds.scaleType),
    /**
     * 静音切换
     */
    Mute(ViewIds.mute),
    /**
     * 锁定控件
     */
    Lock(ViewIds.lock),
    /**
     * 上一个视频
     */
    Previous(ViewIds.previous),
    /**
     * 下一个视频
     */
    Next(ViewIds.next),
    /**
     * 全屏
     */
    FullScreen(ViewIds.fullScreen);

    private ControlType(int viewId) {
        this.viewId = viewId;
    }


    public int getViewId() {
        return viewId;
    }

    private int viewId;
}
