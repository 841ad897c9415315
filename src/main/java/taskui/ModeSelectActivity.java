/*
 * Lets the user choose how a task is merged, then opens TaskDetailActivity with the task id and
 * the chosen mode string. The hardware and software modes are always passed on.
 * Without-transcoding is accepted only for plans of type 2 or 3.
 */
package taskui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.Plan;

import garvavo.Layouts;

public final class ModeSelectActivity extends ProxyActivity {

    private long taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(Layouts.activityModeSelect);
        // The id is 0 when the intent carries none.
        taskId = getIntent().getLongExtra("taskId", 0);
    }

    public void hardware(View view) {
        TaskDetailActivity.start(getHostActivity(), taskId, "hardware");
    }

    public void software(View view) {
        TaskDetailActivity.start(getHostActivity(), taskId, "software");
    }

    public void withoutTranscoding(View view) {
        Plan plan = Plan.getPlan(taskId);
        // TaskDetailActivity merges types 2 and 3 as M3U8 data. Any other plan type is refused
        // here with a toast.
        if (plan.type != 2 && plan.type != 3) {
            Toast.makeText(getContext(), "mpd not support", Toast.LENGTH_SHORT).show();
            return;
        }
        TaskDetailActivity.start(getHostActivity(), taskId, "without-transcoding");
    }

    public static void start(Context ctx, long taskId) {
        Intent intent = ProxyActivity.createIntent(ctx, ModeSelectActivity.class);
        intent.putExtra("taskId", taskId);
        ctx.startActivity(intent);
    }

}
