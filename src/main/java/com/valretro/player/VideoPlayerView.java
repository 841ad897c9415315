/*
 * Embeds an ExoPlayer-based video player with a full on-screen control set: playlist stepping
 * under four cycle modes, speed, volume, scaling, fullscreen, picture-in-picture, a lock, gestures
 * and audio and subtitle track menus. loadPlayList stores the list and settings, then
 * setVideoSource picks a media source by URI scheme or path suffix and prepares it. Each call of
 * setVideoSource goes through rebuildPlayer, which releases the old ExoPlayer and creates a new
 * one, re-wiring every button, listener and gesture handler against it. A subtitle chosen by
 * search, download or file pick is stored in the subtitle fields and the source is reloaded at the
 * current position with the subtitle merged in. After that reload, the track listener selects the
 * merged subtitle by its label.
 */
package com.valretro.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverrides;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;
import com.netksy.cast.CastButton;
import com.valretro.juicer.view.JListView;
import com.valretro.player.component.SubtitleDelayDialog;
import com.valretro.player.component.SubtitleDownloadActivity;
import com.valretro.player.component.SubtitleSearchActivity;

import activitybase.BaseActivity;

import app.player.view.BrightnessSwipeListener;
import playerui.Icons;
import playerui.Layouts;
import app.player.view.PinchZoomListener;
import app.player.view.SeekRangeView;
import app.player.view.SeekSwipeListener;
import playerui.Strings;
import app.player.view.TrackOption;
import playerui.ViewIds;
import app.player.view.VolumeSwipeListener;

import subtitles.SubtitleDownloader;

import app.util.DensityUtils;
import app.util.DialogUtils;
import app.util.DocumentPickers;
import app.util.FileUtils2;
import app.util.StringUtils;
import app.util.ViewRemover;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Needs a BaseActivity as its context, because the constructor casts it. Nothing can play until
 * loadPlayList runs, since the player is first built there.
 */
public class VideoPlayerView extends FrameLayout {

    private static final String logTag = VideoPlayerActivity.class.getSimpleName();

    /**
     * Items in play order, replaced wholesale by loadPlayList. currentIndex points into it, and
     * getCurrPlayItem reads the item at that index.
     */
    private List<PlayListItem> playList = new LinkedList<>();
    private int currentIndex;

    /**
     * Read by rebuildPlayer for subtitle styling and the cycle mode, so it must be set before any
     * source is loaded. onCycleModeClick writes cycleMode back into this same object.
     */
    private VideoPlayerSetting settings;
    /**
     * A new instance is created on every source change. Components that hold the player, such as
     * gesture handlers and the seek-range panel, are recreated or discarded along with it.
     */
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private View layoutView;
    private BaseActivity activity;

    private ImageButton volumeButton;
    /**
     * Tracks only the mute button's state. The volume actually applied lives in the player.
     */
    private boolean muted = false;

    private ImageButton scaleButton;
    private CastButton castButton;

    private List<VideoTouchListener> gestureHandlers = new LinkedList<>();
    /**
     * Set on ACTION_DOWN and true only when the touch began away from the border. Later MOVE and
     * UP events of an edge-started gesture are then ignored.
     */
    private boolean touchInside = false;

    private SeekRangeView bottomPanel;
    /**
     * While true, the touch listener passes every event on and handleBackPressed swallows back
     * presses.
     */
    private boolean controlsLocked = false;

    private ImageButton fullscreenButton;
    /**
     * System UI flags captured when fullscreen is entered. Restored on exit by the fullscreen
     * button or by back.
     */
    private int savedUiVisibility;

    /**
     * Optional replacement for finishing the activity when the back button in the layout is
     * tapped.
     */
    private View.OnClickListener closeClickListener;

    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton playlistButton;
    private TextView speedText;

    /**
     * The subtitle file last loaded by search, download or file pick. It is kept across reloads so
     * the delay dialog can work on it.
     */
    private Uri localSubtitleUri;
    /**
     * Set only while a subtitle is waiting to be merged into the next source. The track listener
     * clears it after the first tracks update, so later reloads play without the side subtitle.
     */
    private Uri subtitleUri;
    /**
     * File name of the chosen subtitle. It gives both the MIME type and the track label that
     * auto-selection looks for.
     */
    private String subtitleLabel;

    private ImageButton cycleModeButton;

    /**
     * Kept so the next rebuild can detach it from the shared time bar before attaching a fresh
     * one.
     */
    private TimeBar.OnScrubListener scrubListener;

    /**
     * The presence of a key means that button's visibility is left untouched by rebuildPlayer. The
     * stored value itself is never read.
     */
    private Map<ControlType, Integer> hiddenControls = new HashMap<>();

    public VideoPlayerView(Context context,
                           @Nullable AttributeSet attrs) {

        super(context, attrs);

        // In the layout editor the view stays empty, so layoutView remains null.
        if (!isInEditMode()) {

            activity = (BaseActivity) context;

            layoutView = LayoutInflater.from(context).inflate(Layouts.view_video_player, null);

            addView(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

    }

    private void playIndex(int index) {

        // An empty list would make the clamp below produce -1.
        if (playList.isEmpty()) return;

        // Out-of-range indices are clamped, not wrapped. -1 becomes 0, and 5 with 3 items becomes
        // 2, so outside "Cycle" mode moving past either end plays the end item again.
        if (index < 0) index = 0;

        if (index > playList.size() - 1) {
            index = playList.size() - 1;
        }

        // Loading from position 0 rebuilds the player. Subtitle fields are not reset here, so the
        // subtitle state carries over.
        currentIndex = index;

        setVideoSource(0);
    }

    /**
     * direction is -1 for previous, 1 for next and 0 when playback ends. Trace for end of playback
     * with 0: "None" returns and playback stops; "Cycle" treats 0 as forward and goes to the next
     * item; "Random" picks any index, possibly the current one; "Single" replays the current item.
     * An unknown mode string matches no case and does nothing.
     */
    private void advanceTrackByMode(int direction) {

        int target = currentIndex;

        switch (settings.cycleMode) {

            case "None":

                // Previous from index 0 asks for -1, which playIndex clamps back to 0, so the
                // first item restarts.
                if (direction <= -1) {

                    target = currentIndex - 1;
                }
                else if (direction >= 1) {

                    target = currentIndex + 1;

                } else {

                    return;
                }

                playIndex(target);

                break;

            case "Cycle":

                // 列表循环: past either end it wraps to the other end.
                target = (currentIndex + (direction <= -1 ? -1 : 1) + playList.size()) % playList.size();

                playIndex(target);

                break;

            case "Random":

                // Random has no guard for an empty list. playIndex is not reached then, because
                // nextInt throws on a bound of 0.
                target = new Random().nextInt(playList.size());

                playIndex(target);

                break;

            case "Single":

                playIndex(currentIndex);

                break;
        }

    }

    /**
     * Opens a bottom sheet whose seek bar sets the speed in tenths. Changes are applied live to
     * both the dialog label and the speed button text.
     */
    private void showSpeedDialog(View view) {

        Dialog dialog = DialogUtils.createBottomSheet(activity, Layouts.dialog_speed);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        dialog.show();

        View layout = dialog.getWindow().getDecorView().getRootView();

        TextView text = layout.findViewById(ViewIds.speed_value);
        SeekBar bar = layout.findViewById(ViewIds.speed_seek_bar);

        layout.findViewById(ViewIds.speed_reset).setOnClickListener(
            v -> {

                resetSpeedBar(bar, v);
            }
        );

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 10 gives 1.0x, 15 gives 1.5x and 5 gives 0.5x. A progress of 0 would
                // ask the player for speed 0.
                float speed = (progress / 10f);

                text.setText(speed + "x");
                speedText.setText(speed + "x");

                player.setPlaybackSpeed(speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
    }

    /**
     * Setting progress to 10 fires the dialog's change listener, which applies 1.0x. When the bar
     * is already at 10 there is no change, so no callback fires.
     */
    private static void resetSpeedBar(SeekBar bar, View view) {

        bar.setProgress(10);
    }

    /**
     * Rebuilds the player and rebinds every control in the layout, because each listener and
     * gesture handler captures the current player. Runs on every source change, so per-player UI
     * state is set back here: the scale tag returns to "fit" and the buttons follow the current
     * playlist size and cycle mode.
     */
    private void rebuildPlayer() {

        // Frees the previous player, the seek panel and the cast button before their replacements
        // are built.
        releasePlayer();

        player = new ExoPlayer.Builder(this.activity).build();
        // Seeks land on the nearest sync frame, which is faster than exact seeking.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {

                if (state == Player.STATE_ENDED) {

                    // Direction 0 lets the cycle mode decide what follows the end of an item.
                    advanceTrackByMode(0);
                }

            }

            @Override
            public void onPlayerError(PlaybackException error) {

                error.printStackTrace();

                // A stream that fell behind its live window is re-prepared at its default (live)
                // position instead of reported.
                if (isBehindLiveWindow(error)) {

                    // Seeking to the default position before preparing again is what moves a live
                    // stream back inside its window.
                    player.seekToDefaultPosition();
                    player.prepare();

                    return;
                }

                // Message preference is the cause's message, then the error's own message, then a
                // fixed fallback. The null and empty checks below handle each missing level.
                String errorMessage = null;

                Throwable throwable = error.getCause();

                if (throwable != null) {

                    errorMessage = throwable.getMessage();
                }

                if (StringUtils.isEmpty(errorMessage)) {

                    errorMessage = error.getMessage();
                }

                if (StringUtils.isEmpty(errorMessage)) {

                    errorMessage = "play error";
                }

                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onTracksInfoChanged(TracksInfo tracksInfo) {

                // auto select subtitle.

                if (subtitleUri != null) {

                    List<TrackOption> tracks = getTracksOfType(C.TRACK_TYPE_TEXT);

                    for (TrackOption trackOption : tracks) {

                        // The merged subtitle carries subtitleLabel as its label, set in
                        // setVideoSource, so an exact label match finds the side-loaded track
                        // among the text tracks.
                        if (subtitleLabel.equals(trackOption.format.label)) {

                            setTrack(trackOption);

                            Log.d(logTag, "自动选择字幕: " + subtitleLabel);

                            break;
                        }
                    }

                    // Cleared whether or not a match was found, so later track changes do not
                    // force the selection again.
                    subtitleUri = null;
                }

            }

        });

        playerView = layoutView.findViewById(ViewIds.player_view);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowSubtitleButton(false);
        playerView.setControllerAutoShow(false);
        // The controller hides 5 seconds after it is shown, and it is not shown automatically.
        playerView.setControllerShowTimeoutMs(5000);

        if (isLocalOrContentUri()) {

            // File and content sources read from the device, so the buffering spinner is
            // suppressed for them.
            playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER);
        }

        layoutView.findViewById(ViewIds.back_button).setOnClickListener(this::onBackClick);

        fullscreenButton = layoutView.findViewById(ViewIds.fullscreen_button);
        fullscreenButton.setOnClickListener(this::onFullscreenClick);

        layoutView.findViewById(ViewIds.pip_button).setOnClickListener(this::onPictureInPictureClick);

        volumeButton = layoutView.findViewById(ViewIds.volume_button);
        volumeButton.setOnClickListener(this::onVolumeClick);

        scaleButton = layoutView.findViewById(ViewIds.scale_button);
        // The tag holds the current scale mode name that onScaleClick cycles through, starting at
        // "fit" for every new player.
        scaleButton.setTag("fit");
        scaleButton.setOnClickListener(this::onScaleClick);

        speedText = layoutView.findViewById(ViewIds.speed_button);
        speedText.setOnClickListener(this::showSpeedDialog);

        DefaultTimeBar timeBar = layoutView.findViewById(ViewIds.time_bar);

        // Live scrub seeking is wired only for file and content URIs. The time bar outlives the
        // player, so the listener added for an earlier source is taken off first.
        timeBar.removeListener(scrubListener);

        if (isLocalOrContentUri()) {

            timeBar.addListener(
                    scrubListener = new TimeBar.OnScrubListener() {

                        @Override
                        public void onScrubStart(TimeBar timeBar, long position) {

                            // Playback pauses for the drag and resumes in onScrubStop, even if the
                            // scrub was canceled.
                            player.pause();
                        }

                        @Override
                        public void onScrubMove(TimeBar timeBar, long position) {

                            Log.d(logTag, "移动: " + position);

                            // Seeks issued while the previous seek is still buffering are skipped.
                            // This keeps a fast drag from piling up seek requests.
                            if (player.getPlaybackState() == ExoPlayer.STATE_READY) {

                                player.seekTo(position);
                            }
                        }

                        @Override
                        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {

                            player.play();
                        }
                    }
            );
        }

        SubtitleView subtitleView = playerView.getSubtitleView();

        // Font size is in scaled pixels, so it follows the system font scale.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, settings.subtitleFontSize);

        // Color.parseColor throws IllegalArgumentException if the setting is not a color string it
        // can parse.
        int backgroundColor = Color.parseColor(settings.subtitleBackgroundTransparency);
        // White text on the configured background, with a transparent window and no edge effect.
        subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, backgroundColor, Color.TRANSPARENT, 0, Color.WHITE, null));

        layoutView.findViewById(ViewIds.subtitle_button).setOnClickListener(this::onSubtitleClick);
        layoutView.findViewById(ViewIds.audio_button).setOnClickListener(this::onAudioClick);

        castButton = layoutView.findViewById(ViewIds.cast_button);
        castButton.setMediaProvider(this::getCastMediaUrl);

        // Keeps the fullscreen icon in step with the system bars, including when the system itself
        // leaves fullscreen.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int flags) {

                    boolean fullscreen = isFullscreen();

                    if (fullscreen) {

                        fullscreenButton.setImageResource(Icons.fullscreen_exit);
                    }
                    else {

                        fullscreenButton.setImageResource(Icons.fullscreen);
                    }
                }
            }
        );

        playlistButton = layoutView.findViewById(ViewIds.playlist_button);
        playlistButton.setOnClickListener(this::onPlaylistClick);

        // Playlist, previous and next buttons are visible only when there are at least two items,
        // unless hiddenControls holds their key.
        boolean hidePlaylistButton = hiddenControls.get(ControlType.PlayList) != null;

        if (!hidePlaylistButton) {

            playlistButton.setVisibility(playList.size() > 1 ? View.VISIBLE : View.GONE);
        }

        previousButton = layoutView.findViewById(ViewIds.previous_button);
        previousButton.setOnClickListener(this::onPreviousClick);

        nextButton = layoutView.findViewById(ViewIds.next_button);
        nextButton.setOnClickListener(this::onNextClick);

        if (hiddenControls.get(ControlType.Previous) == null) {
            previousButton.setVisibility(playList.size() > 1 ? View.VISIBLE : View.GONE);
        }

        if (hiddenControls.get(ControlType.Next) == null) {

            nextButton.setVisibility(playList.size() > 1 ? View.VISIBLE : View.GONE);
        }

        cycleModeButton = layoutView.findViewById(ViewIds.cycle_mode_button);
        cycleModeButton.setOnClickListener(this::onCycleModeClick);

        // The icon shows the mode that is active now. onCycleModeClick moves through the modes in
        // the order None, Cycle, Single, Random.
        switch (settings.cycleMode) {

            case "None":

                cycleModeButton.setImageResource(Icons.cycle_none);

                break;

            case "Cycle":

                cycleModeButton.setImageResource(Icons.cycle_all);

                break;

            case "Single":

                cycleModeButton.setImageResource(Icons.cycle_single);

                break;

            case "Random":

                cycleModeButton.setImageResource(Icons.cycle_random);

                break;
        }

        layoutView.findViewById(ViewIds.seek_range_button).setOnClickListener(this::onBottomPanelClick);
        layoutView.findViewById(ViewIds.lock_button).setOnClickListener(this::onLockClick);
        layoutView.findViewById(ViewIds.unlock_button).setOnClickListener(this::onUnlockClick);

        // Attached only after all listeners are wired, so the view never shows a player without
        // its controls bound.
        playerView.setPlayer(player);

        // The handlers hold the old player, so they are replaced rather than added to.
        gestureHandlers.clear();
        // The order sets priority: seek, then brightness, then volume, then pinch zoom. The first
        // handler that sets gestureConsumed stops the rest from seeing the event.
        gestureHandlers.add(new SeekSwipeListener(layoutView, playerView, player, isLocalOrContentUri()));
        gestureHandlers.add(new BrightnessSwipeListener(layoutView, playerView, player));
        gestureHandlers.add(new VolumeSwipeListener(layoutView, playerView, player));
        gestureHandlers.add(new PinchZoomListener(layoutView, playerView, player));

        // touches starting this close to the border are left to the system
        int edge = DensityUtils.dpToPx(activity, 32.0F);

        playerView.setOnTouchListener(
            new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (controlsLocked) return false;

                    // The mask removes the pointer index bits, so the comparisons below see the
                    // bare action for multi-touch events as well.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;

                    if (action == MotionEvent.ACTION_DOWN) {

                        float x = event.getX();
                        float y = event.getY();

                        int width = playerView.getWidth();
                        int height = playerView.getHeight();

                        // Example: with a 1080-pixel-wide view and an edge of e pixels, a down at
                        // x below e or above 1080 - e is rejected. The whole gesture is then
                        // skipped.
                        if (x < edge || x > (width - edge) || y < edge || y > (height - edge)) {

                            touchInside = false;

                            return false;
                        }

                        touchInside = true;
                    }
                    else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) && !touchInside) {

                        return false;
                    }

                    // Every handler sees the event until one reports it consumed.
                    for (VideoTouchListener handler : gestureHandlers) {

                        handler.onTouch(v, event);

                        if (handler.gestureConsumed) {

                            return true;
                        }
                    }

                    return false;
                }
            });

    }

    /**
     * Reads the decor view's current system UI flags.
     */
    private boolean isFullscreen() {

        int visibility = ((Activity) getContext()).getWindow().getDecorView().getSystemUiVisibility();

        // A negative value, meaning the sign bit is set, is treated as no flags at all, so the
        // view reads as not fullscreen.
        if (visibility < 0) visibility = 0;

        return (visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0;
    }

    /**
     * Needs a current playlist item. It is called only from rebuildPlayer, which setVideoSource
     * reaches only after confirming one exists.
     */
    private boolean isLocalOrContentUri() {

        PlayListItem item = getCurrPlayItem();

        return item.videoUri.startsWith("file://") || item.videoUri.startsWith("content://");
    }

    /**
     * Does nothing unless both the language and the keyword are configured. Any results go on to
     * onSubtitleSearchResult.
     */
    public void searchAutoSubtitle() {

        if (settings.autoSubtitleLan == null || settings.autoSubtitleKeyword == null) return;

        SubtitleDownloader.search(
            activity,
            false,
            settings.autoSubtitleKeyword,
            settings.autoSubtitleLan,
            result -> {

                onSubtitleSearchResult(result);
            }
        );
    }

    /**
     * Takes the first search result, downloads its archive link, then loads the downloaded file as
     * the side subtitle.
     */
    private void onSubtitleSearchResult(List<SubtitleInfo> result) {

        SubtitleInfo info = result.get(0);

        SubtitleDownloader.download(
                activity,
                false,
                info.getZipDownloadLink(),
                file -> {

                    localSubtitleUri = Uri.fromFile(file);
                    subtitleLabel = info.getFileName();
                    subtitleUri = localSubtitleUri;

                    // The position is read from the current player before setVideoSource replaces
                    // it, so playback resumes at the same point with the subtitle merged in.
                    setVideoSource(player.getCurrentPosition());

                    Toast.makeText(getContext(), "auto load subtitle", Toast.LENGTH_SHORT).show();
                }
        );

    }

    /**
     * Returns null instead of throwing when the index is outside the list. setVideoSource relies
     * on this to bail out.
     */
    private PlayListItem getCurrPlayItem() {

        try {

            return playList.get(currentIndex);
        }
        catch (Exception e) {

            return null;
        }
    }

    private void onBackClick(View view) {

        if (closeClickListener == null) {

            activity.finish();
        }
        else {

            closeClickListener.onClick(view);
        }
    }

    /**
     * Entering fullscreen saves the current UI flags and applies immersive ones. Leaving it
     * restores the saved flags. Landscape or portrait orientation is forced only for videos that
     * are not taller than they are wide, so portrait videos keep the current orientation.
     */
    private void onFullscreenClick(View view) {

        VideoSize videoSize = player.getVideoSize();
        boolean portrait =
                videoSize != null &&
                videoSize.height > videoSize.width;

        // immersive sticky fullscreen with hidden navigation
        int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Toggles fullscreen mode.

        if (!isFullscreen()) {

            savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

            if (!portrait) {

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        else {

            if (!portrait) {

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            visibility = savedUiVisibility;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Builds the menu as the detected text tracks followed by four fixed entries: off, search,
     * local file and delay. onTrackMenuItemSelected decodes the chosen index against that layout.
     */
    private void onSubtitleClick(View view) {

        List<TrackOption> subtitleTracks = getTracksOfType(C.TRACK_TYPE_TEXT);

        List<String> labels = new LinkedList<>();

        for (TrackOption trackOption : subtitleTracks) {

            labels.add(trackOption.getDisplayName());
        }

        labels.add(activity.getString(Strings.subtitle_off));
        labels.add(activity.getString(Strings.subtitle_search));
        labels.add(activity.getString(Strings.subtitle_local));
        labels.add(activity.getString(Strings.subtitle_delay));

        DialogUtils.showSingleChoice(
            activity,
            activity.getString(Strings.subtitle_title),
            labels.toArray(new String[labels.size()]),
            i -> onTrackMenuItemSelected(labels, subtitleTracks, i)
        );
    }

    /**
     * Indices are counted from the end of the list. Example with 2 tracks and 6 labels: 5 is
     * delay, 4 is local file, 3 is search, 2 is off, and 0 or 1 is a track.
     */
    private void onTrackMenuItemSelected(List labels, List<TrackOption> subtitleTracks, Integer i) {

        int index = i;

        if (index == labels.size() - 1) {

            // The dialog works on the last loaded subtitle file. Its callback sets only
            // subtitleUri, so the label and MIME type of that file are reused.
            new SubtitleDelayDialog(activity, localSubtitleUri).show(this::onSubtitleUriPicked);
        }
        else if (index == labels.size() - 2) {

            DocumentPickers.openDocument(
                    activity,
                    null,
                    new DocumentPickers.FileSelectCallback() {

                        @Override
                        public void onFileSelected(Uri uri, String name, long size) {

                            // Only a case-insensitive ".srt" name suffix is accepted. The check is
                            // on the name, not the file contents.
                            if (!name.toLowerCase().endsWith(".srt")) {

                                Toast.makeText(activity, "only support srt subtitle", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try {

                                // The text is decoded with the detected charset and written back
                                // as UTF-8. This way the player always receives one encoding.
                                String charset = FileUtils2.detectCharset(activity, uri);

                                String content = FileUtils2.readText(activity, uri, charset);

                                // Every pick overwrites the same app-private file.
                                File file = activity.getFileStreamPath("subtitle");
                                FileUtils2.deleteFile(file);

                                FileUtils.writeStringToFile(file, content, "utf-8", false);

                                localSubtitleUri = Uri.fromFile(file);
                                subtitleLabel = name;
                                subtitleUri = localSubtitleUri;

                                setVideoSource(player.getCurrentPosition());

                            }
                            catch (Exception e) {

                                e.printStackTrace();

                                Toast.makeText(activity, "read subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onCancel() {

                        }
                    }
            );
        }
        else if (index == labels.size() - 3) {

            PlayListItem item = getCurrPlayItem();

            SubtitleSearchActivity.launchSearchForResult(
                    activity,
                    item.title,
                    this::onLocalSubtitlePicked
            );
        }
        else if (index == labels.size() - 4) {

            TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();
            // Copied into a mutable set, because the parameters hold their own set.
            Set<@C.TrackType Integer> disabledTrackTypes = new HashSet<>(trackSelectionParameters.disabledTrackTypes);

            // Text is disabled as a whole track type. setTrack re-enables it when a subtitle is
            // chosen again.
            disabledTrackTypes.add(C.TRACK_TYPE_TEXT);

            TrackSelectionParameters.Builder builder = trackSelectionParameters.buildUpon();
            builder.setDisabledTrackTypes(disabledTrackTypes);
            player.setTrackSelectionParameters(builder.build());
        }
        else {

            // Any index below the fixed entries is a position in subtitleTracks, which lists
            // tracks in menu order.
            setTrack(subtitleTracks.get(index));
        }
    }

    /**
     * Loads a subtitle returned by the search screen and reloads the source at the current
     * position.
     */
    private void onLocalSubtitlePicked(SubtitleDownloadActivity.SubtitleUri value) {

        localSubtitleUri = Uri.parse(value.uri);
        subtitleLabel = value.name;
        subtitleUri = localSubtitleUri;

        setVideoSource(player.getCurrentPosition());
    }

    /**
     * Called with the URI the delay dialog returns. The position is taken before the player is
     * rebuilt.
     */
    private void onSubtitleUriPicked(Uri uri) {

        subtitleUri = uri;

        setVideoSource(player.getCurrentPosition());
    }

    /**
     * Lists the detected audio tracks by display name. The chosen index maps straight back into
     * the same list.
     */
    private void onAudioClick(View view) {

        List<TrackOption> audioTracks = getTracksOfType(C.TRACK_TYPE_AUDIO);

        List<String> labels = new LinkedList<>();

        for (TrackOption trackOption : audioTracks) {

            labels.add(trackOption.getDisplayName());
        }

        DialogUtils.showSingleChoice(
            activity,
            activity.getString(Strings.audio_title),
            labels.toArray(new String[labels.size()]),
            i -> onAudioTrackChosen(audioTracks, i)
        );
    }

    private void onAudioTrackChosen(List<TrackOption> audioTracks, Integer i) {

        setTrack(audioTracks.get(i));
    }

    /**
     * Forces one track in its group through an override. setOverrideForType replaces any override
     * already set for the same track type, so only the latest choice per type is kept.
     */
    private void setTrack(TrackOption trackOption) {

        TrackSelectionParameters trackSelectionParameters = player.getTrackSelectionParameters();

        TrackSelectionOverrides.Builder trackSelectionOverridesBuilder =
                trackSelectionParameters.trackSelectionOverrides.buildUpon();

        trackSelectionOverridesBuilder.setOverrideForType(
            new TrackSelectionOverrides.TrackSelectionOverride(
                trackOption.trackGroup,
                ImmutableList.of(trackOption.trackIndex)
            )
        );

        TrackSelectionOverrides trackSelectionOverrides = trackSelectionOverridesBuilder.build();

        Set<@C.TrackType Integer> disabledTrackTypes = new HashSet<>(trackSelectionParameters.disabledTrackTypes);

        // The track's C.TRACK_TYPE (set in getTracksOfType) is enabled again, so this removes the
        // type that "subtitle off" added and turns text rendering back on.
        disabledTrackTypes.remove(trackOption.trackType);

        TrackSelectionParameters.Builder builder = trackSelectionParameters.buildUpon();
        builder.setDisabledTrackTypes(disabledTrackTypes);
        builder.setTrackSelectionOverrides(trackSelectionOverrides);

        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * Gives the cast button the current item's URI string as the media to cast.
     */
    private String getCastMediaUrl() {

        PlayListItem item = getCurrPlayItem();

        return item.videoUri.toString();
    }

    /**
     * Entry point for playback. It stores the list, index and settings, clears all subtitle state
     * and loads from the start. An index outside the list makes getCurrPlayItem return null, so no
     * player is built.
     */
    public void loadPlayList(List<PlayListItem> value, int index, VideoPlayerSetting settings) {

        playList = value;
        currentIndex = index;

        this.settings = settings;

        localSubtitleUri = null;

        subtitleLabel = null;

        subtitleUri = null;

        setVideoSource(0);
    }

    /**
     * Requires a loaded source, since player stays null until setVideoSource builds it.
     */
    public void pausePlayback() {

        player.pause();
    }

    public void stopPlayback() {

        player.stop();
    }

    /**
     * Returns true when the press was consumed: always while locked, and when leaving fullscreen.
     * Unlike the fullscreen button, it forces portrait whatever the video's shape.
     */
    public boolean handleBackPressed() {

        if (controlsLocked) {

            return  true;
        }

        boolean handled = false;

        if (isFullscreen()) {

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

            handled = true;
        }

        return handled;
    }

    private void setVideoSource(long positionMs) {

        PlayListItem item = getCurrPlayItem();

        if (item == null) return;

        rebuildPlayer();

        MediaItem mediaItem = MediaItem.fromUri(item.videoUri);

        Uri videoUri = Uri.parse(item.videoUri);

        MediaSource mediaSource;

        if (videoUri.toString().startsWith("file://")) {

            ProgressiveMediaSource.Factory mediaSourceFactory =
                    new ProgressiveMediaSource.Factory(
                        new FileDataSource.Factory());
            mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        }
        else if (videoUri.toString().startsWith("content://")) {

            DataSource.Factory dataSourceFactory = new DataSource.Factory() {

                @Override
                public DataSource createDataSource() {

                    return new ContentDataSource(VideoPlayerView.this.getContext());
                }
            };

            ProgressiveMediaSource.Factory mediaSourceFactory =
                    new ProgressiveMediaSource.Factory(
                            dataSourceFactory);
            mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        }
        else {

            // Suffixes are matched on the path alone, so a query does not hide them. For example,
            // "/live/index.m3u8?token=x" has the path "/live/index.m3u8" and loads as HLS.
            String path = videoUri.getPath();
            if (path == null) {

                Toast.makeText(getContext(), "error url", Toast.LENGTH_SHORT).show();
                return;
            }

            // The factory is rebuilt on each data source request, so headers are read from the
            // item each time.
            DataSource.Factory dataSourceFactory = new DataSource.Factory() {

                @Override
                public DataSource createDataSource() {

                    Map<String, String> headers = new HashMap<>();
                    String userAgent = null;

                    if (item.headers != null) {

                        for (String key : item.headers.keySet()) {

                            // Only the exact key "User-Agent" is pulled out and set as the agent.
                            // Other keys, including other spellings of it, are sent as plain
                            // request headers.
                            if (key.equals("User-Agent")) {

                                userAgent = item.headers.get(key);
                            }
                            else {

                                headers.put(key, item.headers.get(key));
                            }
                        }
                    }

                    DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
                    factory.setUserAgent(userAgent);
                    factory.setDefaultRequestProperties(headers);
                    // Redirects that switch between http and https are followed.
                    factory.setAllowCrossProtocolRedirects(true);
                    factory.setConnectTimeoutMs(30 * 1000);
                    factory.setReadTimeoutMs(30 * 1000);

                    return factory.createDataSource();
                }
            };

            String lowerCasePath = path.toLowerCase();

            if (lowerCasePath.endsWith(".m3u8")) {

                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);

            }
            else if (lowerCasePath.endsWith(".mpd")) {

                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
            }
            else if (videoUri.toString().startsWith("rtsp://")) {

                mediaSource = new RtspMediaSource.Factory()
                        .createMediaSource(mediaItem);
            }
            else {

                ProgressiveMediaSource.Factory mediaSourceFactory =
                        new ProgressiveMediaSource.Factory(dataSourceFactory);
                mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
            }
        }

        if (subtitleUri == null) {

            player.setMediaSource(mediaSource, positionMs);
        }
        else {

            MediaItem.SubtitleConfiguration.Builder subtitleBuilder = new MediaItem.SubtitleConfiguration.Builder(subtitleUri);
            // The MIME type comes from the subtitle's file name, which is why subtitleLabel must
            // be set before a subtitle reload.
            subtitleBuilder.setMimeType(FileUtils2.getMimeType(subtitleLabel));
            subtitleBuilder.setLabel(subtitleLabel);

            DataSource.Factory dataSourceFactory = new DataSource.Factory() {

                @Override
                public DataSource createDataSource() {

                    return new ContentDataSource(VideoPlayerView.this.getContext());
                }
            };

            SingleSampleMediaSource singleSampleMediaSource =
                    new SingleSampleMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(subtitleBuilder.build(), 0L);

            // Merging makes the subtitle appear as an extra text track alongside the video's own.
            // The track listener then selects it by label.
            player.setMediaSource(
                    new MergingMediaSource(mediaSource, singleSampleMediaSource),
                    positionMs);

            Log.d(logTag, "加载合并视频");
        }

        player.prepare();
    }

    /**
     * True only for a source error whose cause chain contains BehindLiveWindowException. The whole
     * chain is walked, because the exception may be wrapped.
     */
    private boolean isBehindLiveWindow(PlaybackException e) {

        if (!(e instanceof ExoPlaybackException)) {

            return false;
        }

        ExoPlaybackException exoException = (ExoPlaybackException) e;

        if (exoException.type != ExoPlaybackException.TYPE_SOURCE) {

            return false;
        }

        Throwable cause = exoException.getSourceException();

        while (cause != null) {

            if (cause instanceof BehindLiveWindowException) {

                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Collects selectable tracks of the given type from every track group. Formats are skipped
     * when they have no sample MIME type or neither a language nor a label. Audio keeps MIME types
     * starting with "audio". Text keeps anything that is not video, audio or image. Any other
     * requested type yields an empty list.
     */
    private List<TrackOption> getTracksOfType(int trackType) {

        TrackGroup trackGroup;

        List<TrackOption> tracks = new LinkedList<>();

        for (TracksInfo.TrackGroupInfo groupInfo : player.getCurrentTracksInfo().getTrackGroupInfos()) {

            trackGroup =  groupInfo.getTrackGroup();

            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {

                Format format = trackGroup.getFormat(trackIndex);

                String sampleMimeType = format.sampleMimeType;

                // Every format is logged before filtering, including the ones skipped below.
                Log.d(logTag, "轨道: " + JSON.toJSONString(format, true));

                if (StringUtils.isEmpty(sampleMimeType)) continue;

                if (StringUtils.isEmpty(format.language) && StringUtils.isEmpty(format.label)) continue;

                TrackOption trackOption = new TrackOption();
                trackOption.trackGroup = trackGroup;
                trackOption.trackIndex = trackIndex;
                trackOption.format = format;

                if (trackType == C.TRACK_TYPE_AUDIO) {

                    if (!sampleMimeType.startsWith("audio")) continue;

                    trackOption.trackType = C.TRACK_TYPE_AUDIO;
                }
                else if (trackType == C.TRACK_TYPE_TEXT){

                    if (sampleMimeType.startsWith("video") ||
                            sampleMimeType.startsWith("audio") ||
                            sampleMimeType.startsWith("image")) {

                        continue;
                    }

                    trackOption.trackType = C.TRACK_TYPE_TEXT;
                }
                else {

                    continue;
                }

                tracks.add(trackOption);
            }
        }

        return tracks;
    }

    /**
     * Shows the playlist in a drawer 150 dp wide. Each item goes in as a JSON object copy, the
     * current item is selected, and a tap plays that index.
     */
    private void onPlaylistClick(View view) {

        if (playList.isEmpty()) {

            Toast.makeText(activity, "playlist is empty", Toast.LENGTH_SHORT).show();

            return;
        }

        Dialog dialog = DialogUtils.createDrawerDialog(activity, Layouts.dialog_playlist);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(DensityUtils.dpToPx(activity, 150.0F), ViewGroup.LayoutParams.MATCH_PARENT);

        View layout = dialog.getWindow().getDecorView().getRootView();
        JListView listView = layout.findViewById(ViewIds.playlist_view);

        for (PlayListItem item : playList) {

            listView.addItem(JSON.parseObject(JSON.toJSONString(item)), Layouts.item_playlist, false);
        }

        listView.getAdapter().notifyDataSetChanged();
        listView.setSelection(currentIndex);

        listView.setOnListClickListener(
                new JListView.OnListClickListener() {
                    @Override
                    public void onListClick(View view, JSONObject tag, int index) {

                        playIndex(index);
                    }
                });

        DialogUtils.showDialog(dialog);
    }

    private void onPreviousClick(View view) {

        advanceTrackByMode(-1);
    }

    private void onNextClick(View view) {

        advanceTrackByMode(1);
    }

    /**
     * Advances the mode in the order None, Cycle, Single, Random, back to None. The icon is
     * updated to match. The change is written into the shared settings object.
     */
    private void onCycleModeClick(View view) {

        switch (settings.cycleMode) {

            case "None":

                settings.cycleMode = "Cycle";

                cycleModeButton.setImageResource(Icons.cycle_all);

                break;

            case "Cycle":

                settings.cycleMode = "Single";

                cycleModeButton.setImageResource(Icons.cycle_single);

                break;

            case "Single":

                settings.cycleMode = "Random";

                cycleModeButton.setImageResource(Icons.cycle_random);

                break;

            case "Random":

                settings.cycleMode = "None";

                cycleModeButton.setImageResource(Icons.cycle_none);

                break;
        }
    }

    /**
     * Enters picture-in-picture only when the device reports the feature. The video's aspect ratio
     * is applied, clamped to the accepted range. Example: 3840x1080 is about 3.56 and becomes
     * 239:100, while 1920x1080, about 1.78, passes unchanged.
     */
    private void onPictureInPictureClick(View view) {

        try {

            boolean supported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);

            if (!supported) {

                Toast.makeText(activity, "not support picture-in-picture", Toast.LENGTH_SHORT).show();
                return;
            }

            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();

            int videoWidth = player.getVideoSize().width;
            int videoHeight = player.getVideoSize().height;

            // Before a video size is known, width and height are 0, so no aspect ratio is set.
            if (videoWidth != 0 && videoHeight != 0) {

                Rational ratio = new Rational(videoWidth, videoHeight);
                double value = ratio.doubleValue();

                // picture-in-picture accepts aspect ratios between 100:239 and 239:100 only
                if (value > 2.39) {

                    ratio = new Rational(239, 100);
                }
                else if (value < 0.4184102) {

                    ratio = new Rational(100, 239);
                }

                params.setAspectRatio(ratio);
            }

            // The controller is hidden first so it does not fill the small window.
            playerView.hideController();
            activity.enterPictureInPictureMode(params.build());
        }
        catch (Exception ex) {

            Toast.makeText(activity, "picture-in-picture error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs after the panel is removed, so the next click builds a new panel.
     */
    private void clearBottomPanel() {

        bottomPanel = null;
    }

    private void dismissBottomPanel() {

        ViewRemover.removeViewSafely(
            layoutView.findViewById(ViewIds.root_layout),
            bottomPanel,
            this::clearBottomPanel
        );
    }

    /**
     * Builds the seek-range panel on first use and pins it 180 dp above the bottom of the root
     * layout. Later clicks only make the existing panel visible again.
     */
    private void onBottomPanelClick(View view) {

        if (bottomPanel == null) {

            bottomPanel = new SeekRangeView(activity, player);
            bottomPanel.setOnConfirmListener(this::dismissBottomPanel);

            RelativeLayout rootLayout = layoutView.findViewById(ViewIds.root_layout);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.bottomMargin = DensityUtils.dpToPx(activity, 180.0F);

            rootLayout.addView(bottomPanel, params);
        }

        bottomPanel.setVisibility(VISIBLE);
    }

    /**
     * Swaps the controls for the locked layout. The flag also stops gestures and back presses.
     */
    private void onLockClick(View view) {

        layoutView.findViewById(ViewIds.controls_layout).setVisibility(GONE);
        layoutView.findViewById(ViewIds.locked_layout).setVisibility(VISIBLE);

        controlsLocked = true;
    }

    private void onUnlockClick(View view) {

        layoutView.findViewById(ViewIds.locked_layout).setVisibility(GONE);
        layoutView.findViewById(ViewIds.controls_layout).setVisibility(VISIBLE);

        controlsLocked = false;
    }

    /**
     * Switches between full volume and silence and updates the icon to the new state.
     */
    private void onVolumeClick(View view) {

        if (muted) {

            volumeButton.setImageResource(Icons.volume_on);
            player.setVolume(1f);
        }
        else {

            volumeButton.setImageResource(Icons.volume_off);
            player.setVolume(0f);
        }

        muted = !muted;
    }

    /**
     * The tag cycles fit, fill, crop and back to fit. Each step sets the resize mode and scaling
     * mode for the new state. A tag outside these three values leaves everything unchanged.
     */
    private void onScaleClick(View view) {

        String tag = scaleButton.getTag().toString();

        switch (tag) {

            case "fit":

                scaleButton.setTag("fill");
                scaleButton.setImageResource(Icons.scale_fill);

                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                break;

            case "crop":

                scaleButton.setTag("fit");
                scaleButton.setImageResource(Icons.scale_fit);

                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                break;

            case "fill":

                scaleButton.setTag("crop");
                scaleButton.setImageResource(Icons.scale_crop);

                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                break;
        }
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {

        closeClickListener = listener;
    }

    /**
     * Safe to call repeatedly, because each part is released only when it is present and then set
     * to null. The seek panel holds the old player, so it is stopped and removed as well.
     */
    public void releasePlayer() {

        if (player != null) {

            player.stop();
            player.release();
            player = null;
        }

        if (bottomPanel != null) {

            bottomPanel.stopMonitoring();
            ViewRemover.removeViewSafely(layoutView.findViewById(ViewIds.root_layout), bottomPanel, null);
            bottomPanel = null;
        }

        if (castButton != null) {

            castButton.release();
            castButton = null;
        }
    }

}
