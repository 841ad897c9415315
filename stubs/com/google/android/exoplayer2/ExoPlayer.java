// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.ExoPlayer (not served at that version;
// a media engine is not rebuilt). It keeps what its callers rely on: the source, prepare (the
// source is opened on the calling thread, the outcome reported on the player's looper) to ready or
// error, play/pause, a position that advances with the clock while playing, seeking, speed,
// volume, scaling mode, the source's track groups with the overrides and disabled types applied,
// and the end of the media. It decodes and renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverrides;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {

    private final Context context;
    private final Handler handler;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;

    private MediaSource mediaSource;
    private List<TrackGroup> trackGroups = Collections.emptyList();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long basePositionMs;
    private long baseTimeMs;
    private float speed = 1f;
    private float volume = 1f;
    private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private boolean released;

    private ExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * ExoPlayer's Builder allows build() to be called only once and throws
         * IllegalStateException on a second call. This stub has no such check and gives a new
         * player on every call.
         */
        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }

    @Override
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /**
     * The seek parameters are ignored here. ExoPlayer uses them to move a seek to a nearby sync
     * point, but in this stub every seek lands exactly on the requested position.
     */
    public void setSeekParameters(SeekParameters seekParameters) {
    }

    public void setMediaSource(MediaSource mediaSource, long startPositionMs) {
        this.mediaSource = mediaSource;
        trackGroups = Collections.emptyList();
        rebase(startPositionMs);
    }

    @Override
    public void prepare() {
        if (mediaSource == null || released) {
            return;
        }
        MediaSource source = mediaSource;
        setPlaybackState(STATE_BUFFERING);
        try {
            List<TrackGroup> groups = source.load(context);
            handler.post(() -> {
                if (released || source != mediaSource) return;
                trackGroups = groups;
                TracksInfo tracksInfo = getCurrentTracksInfo();
                for (Player.Listener listener : listeners) listener.onTracksInfoChanged(tracksInfo);
                setPlaybackState(STATE_READY);
            });
        } catch (IOException e) {
            PlaybackException error = ExoPlaybackException.createForSource(e);
            handler.post(() -> {
                if (released || source != mediaSource) return;
                setPlaybackState(STATE_IDLE);
                for (Player.Listener listener : listeners) listener.onPlayerError(error);
            });
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        rebase(getCurrentPosition());
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        isPlayingChanged(wasPlaying);
        scheduleEndCheck();
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getContentDuration() {
        return mediaSource == null ? C.TIME_UNSET : mediaSource.durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (isPlaying()) {
            position += (long) ((SystemClock.elapsedRealtime() - baseTimeMs) * speed);
        }
        long duration = getContentDuration();
        return duration != C.TIME_UNSET ? Math.min(position, duration) : position;
    }

    @Override
    public void seekTo(long positionMs) {
        long duration = getContentDuration();
        rebase(Math.max(0, duration != C.TIME_UNSET ? Math.min(positionMs, duration) : positionMs));
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        }
        scheduleEndCheck();
    }

    /** The default position of the media: its start, as the stand-in keeps no live window. */
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public void setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            throw new IllegalArgumentException("speed must be greater than 0");
        }
        rebase(getCurrentPosition());
        this.speed = speed;
        scheduleEndCheck();
    }

    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    public void setVolume(float volume) {
        // The volume is stored as given. ExoPlayer constrains it to the range 0 to 1 and applies
        // it to its audio output, while this stub clamps nothing and plays no sound.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public VideoSize getVideoSize() {
        // ExoPlayer reports VideoSize.UNKNOWN until its renderer reports the first frame's size.
        // This stub returns the size the source read from metadata as soon as the player leaves
        // STATE_IDLE.
        return mediaSource == null || playbackState == STATE_IDLE ? VideoSize.UNKNOWN : mediaSource.videoSize;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    /**
     * A group is selected unless its type is disabled; where a type has an override only the
     * overridden group is, otherwise the first audio and video group (text only by override).
     */
    public TracksInfo getCurrentTracksInfo() {
        TrackSelectionOverrides overrides = trackSelectionParameters.trackSelectionOverrides;
        Set<Integer> overriddenTypes = new HashSet<>();
        for (TrackSelectionOverrides.TrackSelectionOverride override : overrides.asList()) {
            overriddenTypes.add(override.getTrackType());
        }
        Set<Integer> defaultChosen = new HashSet<>();
        List<TracksInfo.TrackGroupInfo> infos = new ArrayList<>();
        for (TrackGroup group : trackGroups) {
            int type = MimeTypes.getTrackType(group.getFormat(0).sampleMimeType);
            boolean selected = !trackSelectionParameters.disabledTrackTypes.contains(type)
                    && (overriddenTypes.contains(type)
                        ? overrides.getOverride(group) != null
                        : type != C.TRACK_TYPE_TEXT && defaultChosen.add(type));
            infos.add(new TracksInfo.TrackGroupInfo(group, selected));
        }
        return new TracksInfo(infos);
    }

    public void stop() {
        rebase(getCurrentPosition());
        handler.removeCallbacks(endCheck);
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void rebase(long positionMs) {
        basePositionMs = positionMs;
        baseTimeMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int state) {
        if (state == playbackState) return;
        rebase(getCurrentPosition());
        boolean wasPlaying = isPlaying();
        playbackState = state;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(state);
        isPlayingChanged(wasPlaying);
        scheduleEndCheck();
    }

    private void isPlayingChanged(boolean wasPlaying) {
        if (isPlaying() != wasPlaying) {
            for (Player.Listener listener : listeners) listener.onIsPlayingChanged(!wasPlaying);
        }
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        long duration = getContentDuration();
        if (isPlaying() && duration != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, (long) Math.ceil((duration - getCurrentPosition()) / speed)));
        }
    }

    private void checkEnded() {
        if (isPlaying() && getCurrentPosition() >= getContentDuration()) {
            setPlaybackState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }
}
