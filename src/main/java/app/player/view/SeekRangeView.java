/*
 * Lets the user mark a start and an end playback position and then keeps the player inside that
 * range. The set buttons capture the player's current position and show it as HH:mm:ss. Starting
 * the monitor requires the end to be after the start, hides the view and launches a low-priority
 * thread. The thread posts a range check to the UI thread every 500 ms until the volatile
 * monitoring flag is cleared by stopMonitoring or confirm. The check seeks back to the start
 * whenever the position leaves the range.
 */
package app.player.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;

import app.util.ActivityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SeekRangeView extends FrameLayout {
    private static final String TAG = SeekRangeView.class.getSimpleName();
    private Player player;
    private long startPosition;
    private long endPosition;
    private Runnable confirmListener;
    /**
     * Volatile because it is written on the UI thread and read by the monitor thread's loop; it
     * also keeps a second monitor thread from starting.
     */
    private volatile boolean monitoring = false;

    public SeekRangeView(Context context, Player player) {
        super(context);
        // In the layout editor the constructor stops early, leaving the player unset and no layout
        // inflated.
        if (isInEditMode()){
            return;
        }
        this.player = player;
        View view = LayoutInflater.from(context).inflate(R.layout.i_seek_range, null);
        addView(view);
        view.findViewById(R.id.close).setOnClickListener(v -> onCloseClicked(v));
        view.findViewById(R.id.confirm).setOnClickListener(v -> onConfirmClicked(v));
        view.findViewById(R.id.start_monitoring).setOnClickListener(v -> onStartMonitoring(player, v));
        view.findViewById(R.id.set_start).setOnClickListener(v -> onSetStartClicked(player, v));
        view.findViewById(R.id.set_end).setOnClickListener(v -> onSetEndClicked(player, v));
    }

    private String formatTime(long time){
        Date date = new Date();
        date.setTime(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // UTC keeps a position in milliseconds from being shifted by the local offset. Example:
        // 3,723,000 ms formats as 01:02:03; hours wrap after 24.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private void onCloseClicked(View view) {
        // Close only hides the view; a running monitor keeps enforcing the range.
        setVisibility(View.GONE);
    }

    private void onConfirmClicked(View view) {
        stopMonitoring();
        setVisibility(View.GONE);
        if(confirmListener != null){
            confirmListener.run();
        }
    }

    private void enforceRange(Player player){
        long position = player.getCurrentPosition();
        // The bounds are inclusive, and any position outside them, before or after, is sent back
        // to the start.
        if(position < startPosition || position > endPosition){
            player.seekTo(startPosition);
        }
    }

    private void monitorPlayback(Player player) {
        while (monitoring) {
            // Player calls are posted to the UI thread rather than made from this thread.
            // Precondition: the view's context must be an Activity for this cast.
            ActivityUtils.runOnUiThread((Activity) getContext(), () -> enforceRange(player));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt also ends the loop, though the monitoring flag keeps its value.
                break;
            }
        }
        Log.d(TAG, "结束监控播放进度");
    }

    private void onStartMonitoring(Player player,View view) {
        // Also blocks an unset range, since both positions start at 0.
        if(endPosition <= startPosition){
            Toast.makeText(getContext(), "end point cannot be less than start point", Toast.LENGTH_SHORT).show();
            return;
        }
        setVisibility(GONE);
        if (!monitoring) {
            monitoring = true;
            Thread monitor = new Thread(() -> monitorPlayback(player));
            monitor.setPriority(Thread.MIN_PRIORITY);
            monitor.start();
            Log.d(TAG, "开始监控播放进度");
        }
    }


    private void onSetStartClicked(Player player,View view) {
        startPosition = player.getCurrentPosition();
        // The clicked view is the set button itself and must be a TextView; its label is replaced
        // by the captured time.
        TextView textView = (TextView) view;
        textView.setText(formatTime(startPosition));
    }

    private void onSetEndClicked(Player player,View view) {
        endPosition = player.getCurrentPosition();
        TextView textView = (TextView) view;
        textView.setText(formatTime(endPosition));
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setOnConfirmListener(Runnable listener){
        confirmListener = listener;
    }

    public void stopMonitoring(){
        // Only clears the flag; the thread stops within about 500 ms, after its current sleep.
        monitoring = false;
    }
}
