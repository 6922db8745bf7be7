package com.selvero.hazard.report.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses make the rows.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    private final List<T> data = new ArrayList<T>();

    /**
     * Replaces the items.
     */
    public void setData(List<T> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends the items after the ones shown.
     */
    public void addFooterData(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
