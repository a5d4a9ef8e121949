/*
 * Backs a BaseAdapter with a mutable list and splits row work into newView, which creates a row,
 * and bindView, which fills it. getView reuses a recycled row only when the row carries the tag
 * this adapter set under getReuseId, so rows made by another adapter or layout in the same parent
 * are rebuilt rather than bound. The list changes through setItems, appendItems and clear, and
 * none of them calls notifyDataSetChanged, so the list view updates only when that is called.
 */
package com.vallenix.android.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items. Subclasses create rows in newView and fill them in
 * bindView; a recycled row is reused only when it carries the subclass's reuse id.
 */
public abstract class FbListAdapter<T> extends BaseAdapter {

    protected Context context;
    private LayoutInflater inflater;
    private List<T> items = new ArrayList<T>();

    public FbListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    protected abstract View newView(LayoutInflater inflater, View convertView, ViewGroup parent);

    protected abstract void bindView(int position, View view);

    /**
     * @return a resource id (R.id.* or R.layout.*) used as the tag key that marks this adapter's
     *         rows
     */
    protected abstract int getReuseId();

    @Override
    public int getCount() {
        return items.size();
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int reuseId = getReuseId();
        View view;
        // The tag key and the stored value are both reuseId, and Integer.equals compares values.
        // With reuse id R.layout.x, a row tagged (x, x) is reused, while an untagged row gives
        // null and is rebuilt. setTag with an int key needs a real resource id, hence the R.id or
        // R.layout rule.
        if (convertView != null && Integer.valueOf(reuseId).equals(convertView.getTag(reuseId))) {
            view = convertView;
        } else {
            // convertView is passed on so a subclass can still use it; whatever view comes back is
            // then tagged as one of this adapter's rows.
            view = newView(inflater, convertView, parent);
            view.setTag(reuseId, reuseId);
        }
        bindView(position, view);
        return view;
    }

    /**
     * Shows the given list itself (not a copy); null shows nothing.
     */
    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void appendItems(List<T> newItems) {
        if (newItems != null) {
            // Appends to the current list object, so after setItems the caller's own list grows as
            // well.
            items.addAll(newItems);
        }
    }

    public void clear() {
        items = new ArrayList<T>();
    }

    /**
     * @return a copy of the items in [start, end)
     */
    public List<T> getItems(int start, int end) {
        // subList throws IndexOutOfBoundsException when start < 0, end > size or start > end;
        // copying keeps later list changes from reaching the returned list.
        return new ArrayList<T>(items.subList(start, end));
    }
}
