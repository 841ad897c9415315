package com.valretro.juicer.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a JListView or the cells of a JGridView: each item is a JSONObject shown with its
 * own layout. A view whose id is named like a key of the item shows that value: text in a
 * TextView, the checked state of a CompoundButton, a Bitmap, Drawable, drawable id or uri in an
 * ImageView; a boolean on any other view shows it (true) or hides it (false). A clickable view
 * inside a row reports to the list's listener: onItemRemove when its id is named "remove",
 * onChildClick otherwise.
 */
public class JRowAdapter extends BaseAdapter {

    private final List<JListView.Item> items = new ArrayList<>();
    JListView.OnListClickListener childListener;

    public List<JListView.Item> getItems() {
        return items;
    }

    public List<JListView.Item> getData() {
        return items;
    }

    public void clear(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clearData(boolean notify) {
        clear(notify);
    }

    void add(JSONObject data, int layoutRes, boolean notify) {
        items.add(new JListView.Item(data, layoutRes));
        if (notify) {
            notifyDataSetChanged();
        }
    }

    void addAll(JSONArray array, int layoutRes, boolean notify) {
        for (int i = 0; i < array.size(); i++) {
            add(array.getJSONObject(i), layoutRes, false);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).data;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.Item item = items.get(position);
        View row = LayoutInflater.from(parent.getContext()).inflate(item.layoutRes, parent, false);
        if (row instanceof ViewGroup) {
            // Clickable children must not take the focus, or the row itself gets no clicks.
            ((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        bind(row, row, item.data, position);
        return row;
    }

    private void bind(View row, View view, JSONObject data, int position) {
        String name = idName(view);
        if (name != null && data.containsKey(name)) {
            show(view, data.get(name));
        }
        if (view != row && view.isClickable() && childListener != null) {
            JListView.OnListClickListener listener = childListener;
            boolean remove = "remove".equals(name);
            view.setOnClickListener(v -> {
                if (remove) {
                    listener.onItemRemove(v, data, position);
                } else {
                    listener.onChildClick(v, data, position);
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bind(row, group.getChildAt(i), data, position);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static void show(View view, Object value) {
        if (view instanceof CompoundButton && value instanceof Boolean) {
            ((CompoundButton) view).setChecked((Boolean) value);
        } else if (value instanceof Boolean) {
            view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (value instanceof Bitmap) {
                image.setImageBitmap((Bitmap) value);
            } else if (value instanceof Drawable) {
                image.setImageDrawable((Drawable) value);
            } else if (value instanceof Number) {
                image.setImageResource(((Number) value).intValue());
            } else if (value != null) {
                image.setImageURI(Uri.parse(value.toString()));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value == null ? "" : value.toString());
        }
    }
}
