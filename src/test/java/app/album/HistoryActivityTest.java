/*
 * Drives the history picker end to end. It seeds three history entries and has a host activity
 * open the history screen for a result. It then checks date grouping, deleting one row, search
 * filtering, and the tapped URL reaching the picker's callback, then clear-all behind a
 * confirmation. Every started intent is built into a ProxyHostActivity by hand. The list is polled
 * with await until it reaches the expected row count.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.juicer.view.JListView;
import com.velvino.R;
import com.velvino.entity.History;

import activitybase.BaseActivity;
import app.resource.ResViewId;
import app.util.AppInitializer;
import app.util.DateUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class HistoryActivityTest extends ScreenTest {

    /**
     * Saves a History row with an explicit time, so entries can be placed on different days.
     */
    private static void add(String title, String url, long time) {
        History history = new History();
        history.title = title;
        history.url = url;
        history.time = time;
        AppInitializer.save(history);
    }

    /**
     * Reads the text of one view inside the row shown at the given position.
     */
    private static String text(JListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsUnderDatesFiltersDeletesClearsAndReturnsTheTappedUrl() throws Exception {
        long now = System.currentTimeMillis();
        // Two days back in milliseconds is 2 * 24 * 3600 * 1000 = 172,800,000, so this entry lands
        // on an earlier calendar date and gets its own header.
        long before = now - 2 * 24 * 3600 * 1000L;
        add("Old news", "https://news.example/old", before);
        add("Cats video", "https://video.example/cats", now - 1000);
        add("Dogs video", "https://video.example/dogs", now);
        // Any hosted screen works as the picker; it only has to be able to start the history
        // screen for a result and receive that result.
        BaseActivity picker = Robolectric.buildActivity(ProxyHostActivity.class,
                ProxyIntents.create(app, AboutActivity.class)).setup().get();
        AtomicReference<String> picked = new AtomicReference<>();
        // picked::set is the callback that should receive the chosen URL once the result comes
        // back.
        HistoryActivity.pickHistoryUrl(picker, picked::set);
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        BaseActivity history = Robolectric.buildActivity(ProxyHostActivity.class, request.intent).setup().get();
        JListView list = list(history);
        // Three entries under two dates give five rows: two date headers plus three items.
        await(() -> list.getAdapter().getCount() == 5);
        // Rows run newest first, as the following asserts show: today's header, Dogs, Cats, then
        // the older date's header and Old news.
        assertEquals(DateUtils.format(now, "yyyy-MM-dd"), text(list, 0, R.id.title));
        assertEquals("Dogs video", text(list, 1, R.id.title));
        assertEquals(DateUtils.format(now, "HH:mm"), text(list, 1, R.id.time));
        assertEquals("Cats video", text(list, 2, R.id.title));
        assertEquals(DateUtils.format(before, "yyyy-MM-dd"), text(list, 3, R.id.title));
        assertEquals("https://news.example/old", text(list, 4, R.id.url));

        // Deleting Cats removes one row, while today's header stays because Dogs is still under
        // it, leaving 4.
        row(list, 2).findViewById(ResViewId.more).performClick();
        menu("Delete this History");
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals(2, History.getHistory(500, "").size());

        EditText search = history.findViewById(ResViewId.searchInput);
        search.setText("video");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching for video drops Old news and its date header, leaving today's header and Dogs.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("https://video.example/dogs", text(list, 1, R.id.url));

        // The tapped item finishes the screen with RESULT_OK. The result intent is handed back to
        // the picker by hand, and idle lets the callback run.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(history.isFinishing());
        Intent result = shadowOf(history).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("https://video.example/dogs", picked.get());

        HistoryActivity.pickHistoryUrl(picker, picked::set);
        history = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(picker).getNextStartedActivityForResult().intent).setup().get();
        JListView all = list(history);
        await(() -> all.getAdapter().getCount() == 4);
        // Clear only opens a dialog, and the count check before confirm shows nothing is deleted
        // until OK is pressed.
        history.findViewById(R.id.clear).performClick();
        idle();
        assertEquals(2, History.getHistory(500, "").size());
        confirm();
        await(() -> all.getAdapter().getCount() == 0);
        assertTrue(History.getHistory(500, "").isEmpty());
    }
}
