/*
 * A ListView that owns a JRowAdapter, installs it in the constructor and exposes it through
 * getAdapter with its own type. Rows are added with a layout resource each. OnListClickListener
 * receives row taps and is also handed to the adapter as childListener, with default no-op methods
 * so a caller overrides only what it needs.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A list of JSONObject rows, each shown with its own layout (see JRowAdapter for the binding).
 */
public class JListView extends ListView {

    private final JRowAdapter adapter = new JRowAdapter();

    public JListView(Context context) {
        this(context, null);
    }

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    @Override
    public JRowAdapter getAdapter() {
        return adapter;
    }

    public void addItem(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes, notify);
    }

    /**
     * Same as addItem.
     */
    public void addData(JSONObject data, int layoutRes, boolean notify) {
        addItem(data, layoutRes, notify);
    }

    public void addItems(JSONArray array, int layoutRes, boolean notify) {
        adapter.addAll(array, layoutRes, notify);
    }

    public void setOnListClickListener(OnListClickListener listener) {
        // The listener is also given to the adapter, which is then notified so the rows shown are
        // drawn again with it.
        adapter.childListener = listener;
        setOnItemClickListener((parent, view, position, id) ->
                listener.onItemClick(view, adapter.getItems().get(position).data, position));
        adapter.notifyDataSetChanged();
    }

    /**
     * A row tap goes to onItemClick, which by default is onListClick.
     */
    public static abstract class OnListClickListener {
        /**
         * Override this to handle every row tap; the default forwards it to onListClick.
         */
        public void onItemClick(View view, JSONObject item, int position) {
            onListClick(view, item, position);
        }

        public void onListClick(View view, JSONObject item, int position) {
        }

        public void onChildClick(View view, JSONObject item, int position) {
        }

        public void onItemRemove(View view, JSONObject item, int position) {
        }
    }

    /**
     * A row: the same JSONObject that was added, and its layout.
     */
    public static class Item {
        public final JSONObject data;
        public final int layoutRes;

        /**
         * Package-private, so rows are created only inside this package.
         */
        Item(JSONObject data, int layoutRes) {
            this.data = data;
            this.layoutRes = layoutRes;
        }
    }
}
