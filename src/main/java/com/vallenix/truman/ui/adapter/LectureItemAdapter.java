/*
 * Turns a list of Lecture objects into LectureItemView rows, all drawn in the single mode fixed
 * when the adapter is built.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;

/**
 * Lecture rows drawn by LectureItemView in the given mode (LectureItemView.TYPE_*).
 */
public class LectureItemAdapter extends FbListAdapter<Lecture> {
    private int type;

    public LectureItemAdapter(Context context) {
        // Defaults to the lecture-list mode.
        this(context, LectureItemView.TYPE_LECTURE_LIST);
    }

    public LectureItemAdapter(Context context, int type) {
        super(context);
        this.type = type;
    }

    @Override
    protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // Each new row is built in code with this adapter's mode; bindView then renders the
        // lecture at the given position into it.
        return new LectureItemView(context, type);
    }

    @Override
    protected void bindView(int position, View view) {
        ((LectureItemView) view).renderLecture(getItem(position));
    }

    @Override
    protected int getReuseId() {
        return R.layout.adapter_lecture;
    }
}
