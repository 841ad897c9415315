/*
 * A GridView that installs its own JRowAdapter in the constructor and overrides getAdapter to
 * return that typed adapter. Cells are added with a layout resource each, and a tap is passed on
 * with the JSONObject at that position.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A grid of JSONObject cells, each shown with its own layout, bound as in JListView.
 */
public class JGridView extends GridView {

    private final JRowAdapter adapter = new JRowAdapter();

    public JGridView(Context context) {
        this(context, null);
    }

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter field is set before the constructor body runs, so it is ready here.
        setAdapter(adapter);
    }

    @Override
    public JRowAdapter getAdapter() {
        return adapter;
    }

    public void addItem(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes, notify);
    }

    public void addItems(JSONArray array, int layoutRes, boolean notify) {
        adapter.addAll(array, layoutRes, notify);
    }

    public void setOnGridClickListener(OnGridClickListener listener) {
        // The grid position is used as an index into the adapter's items, so it follows the
        // adapter's order.
        setOnItemClickListener((parent, view, position, id) ->
                listener.onGridClick(view, adapter.getItems().get(position).data, position));
    }

    public interface OnGridClickListener {
        void onGridClick(View view, JSONObject item, int position);
    }
}
