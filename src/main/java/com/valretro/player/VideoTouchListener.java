/*
 * Tracks the start of each touch gesture on the player. A down event records the point and marks
 * the gesture single, a second pointer marks it double, and a single-finger move fixes the scroll
 * direction once. It never consumes events, so the view's own handling still runs. The protected
 * fields and helpers expose this state to subclasses.
 */
package com.valretro.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import player.MathUtils;
import player.ViewIds;
import app.util.DensityUtils;

public class VideoTouchListener implements View.OnTouchListener {

    protected Activity activity;
    protected ExoPlayer player;
    protected StyledPlayerView playerView;
    protected View controlsView;
    protected boolean gestureConsumed;
    protected float downX;
    protected float downY;
    protected String scrollDirection;
    private String gestureType;

    public VideoTouchListener(View rootView, StyledPlayerView playerView, ExoPlayer player) {
        this.activity = (Activity) playerView.getContext();
        this.player = player;
        this.playerView = playerView;
        controlsView = rootView.findViewById(ViewIds.controlsView);
    }


    /**
     * 是否是缩放手势
     */
    protected boolean isDoubleTouch(MotionEvent event) {
        return "double".equals(gestureType) && event.getPointerCount() == 2;
    }


    /**
     * 画布是否已缩放
     */
    protected boolean isZoomed() {
        // A controls view scaled to 1.1 or more counts as zoomed.
        return controlsView.getScaleX() >= 1.1f;
    }

    /**
     * 是否是单指触摸手势
     */
    protected boolean isSingleTouch(MotionEvent event) {
        return "single".equals(gestureType) && event.getPointerCount() == 1;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action =  event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_MOVE:

                if (isSingleTouch(event)) {
                    // 滚动方向已确定时不处理
                    if (scrollDirection != null) {
                        // The direction is chosen once per gesture and kept until the next down
                        // event.
                        break;
                    }

                    float moveX = event.getX();
                    float moveY = event.getY();

                    // A move of less than 20 dp from the down point leaves the direction open.
                    if (DensityUtils.px2dp(v.getContext(), MathUtils.distance(
                            downX, downY, moveX, moveY
                    )) < 20) {
                        break;
                    }

                    // The larger axis wins: a move 30 px right and 10 px down becomes horizontal,
                    // and equal distances become vertical.
                    if (Math.abs(moveX-downX) > Math.abs(moveY-downY)) {
                        scrollDirection = "horizontal";
                    } else {
                        scrollDirection = "vertical";
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                scrollDirection = null;
                gestureType = "single";
                gestureConsumed = false;
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 第一个点已经按下去了 然后第二个点又按下去
                gestureType = "double";
                break;
        }

        // Returning false leaves the event to the view's own handling.
        return false;
    }

}
