/*
 * One Robolectric test shows that JListView fills each row view from a JSONObject, matching keys
 * to child views of the same id name: strings become text, false hides the view, and true checks a
 * compound button. A tap on a child reports through onChildClick with the row's own object, and an
 * item click reports through onListClick. A blank row at position 0 makes the bound row sit at
 * position 1.
 */
package com.valretro.juicer.view;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.BlankPage;
import com.velvino.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JListViewTest {

    @Test
    public void rowsBindKeysByIdNameAndReportClicks() {
        JListView list = new JListView(BlankPage.start());
        List<Object> clicks = new ArrayList<>();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject item, int position) {
                clicks.add("row " + position);
            }

            @Override
            public void onChildClick(View view, JSONObject item, int position) {
                // Records a single boolean: whether the clicked view is btnMore and the reported
                // item is the same object stored for that row.
                clicks.add(view.getId() == R.id.btnMore && item == list.getAdapter().getItems().get(position).data);
            }
        });
        JSONObject row = new JSONObject();
        row.put("fileName", "a.mp4");
        row.put("canShowSpeed", false);
        row.put("liveAutoEnd", true);
        list.addItem(new JSONObject(), R.layout.task_item, false);
        list.addItem(row, R.layout.task_item, true);

        View view = list.getAdapter().getView(1, null, list);
        assertEquals("a.mp4", ((TextView) view.findViewById(R.id.fileName)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.canShowSpeed).getVisibility());
        assertTrue(((CompoundButton) view.findViewById(R.id.liveAutoEnd)).isChecked());
        view.findViewById(R.id.btnMore).performClick();
        list.performItemClick(view, 1, 1);
        // Order matters: the child click is recorded before the row click.
        assertEquals(List.of(true, "row 1"), clicks);
        assertSame(row, list.getAdapter().getItems().get(1).data);
    }
}
