/*
 * Renders a Lecture into the detail header in one pass. Each call to render rewrites every field,
 * so the view can be rendered again when the lecture changes. Teachers are shown only when there
 * is at least one, and dates and price go through the app's formatting helpers. The buy button's
 * label and enabled state come from an ordered chain of paid, sales and free checks.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.Teacher;
import com.vallenix.truman.util.NumberUtils;
import com.vallenix.truman.util.TimeUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Header of the lecture detail screen: title, teachers, dates, price and the buy button. The
 * button's click is wired by the activity; render only sets its text and whether it is enabled.
 */
public class LectureDetailView extends FbLinearLayout {

    @ViewId(R.id.lecture_detail_title)
    private TextView titleView;
    @ViewId(R.id.lecture_detail_teachers)
    private TextView teachersView;
    @ViewId(R.id.lecture_detail_time)
    private TextView timeView;
    @ViewId(R.id.lecture_detail_price)
    private TextView priceView;
    @ViewId(R.id.lecture_detail_buy)
    private Button buyBtn;

    public LectureDetailView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        inflater.inflate(R.layout.view_lecture_detail, this, true);
        Injector.inject(this, this);
    }

    public void render(Lecture lecture) {
        titleView.setText(lecture.getTitle());

        List<String> names = new ArrayList<String>();
        // A null teacher list is treated like an empty one and hides the row.
        if (lecture.getTeachers() != null) {
            for (Teacher teacher : lecture.getTeachers()) {
                names.add(teacher.getName());
            }
        }
        if (names.isEmpty()) {
            teachersView.setVisibility(View.GONE);
        } else {
            teachersView.setVisibility(View.VISIBLE);
            // Names are joined with a bare comma; for example, teachers A and B give "A,B" inside
            // the lecture_detail_teachers string.
            teachersView.setText(getResources().getString(R.string.lecture_detail_teachers,
                    StringUtils.join(names, ",")));
        }

        // Start and end dates are joined with a hyphen into a single argument of the
        // lecture_detail_time string.
        timeView.setText(getResources().getString(R.string.lecture_detail_time,
                TimeUtils.formatDate(lecture.getStartTime()) + "-"
                        + TimeUtils.formatDate(lecture.getEndTime())));

        if (lecture.isFree()) {
            priceView.setText(R.string.lecture_detail_price_free);
        } else {
            priceView.setText(getResources().getString(R.string.lecture_detail_price,
                    NumberUtils.formatFloat(lecture.getPrice())));
        }

        // Paid first: a lecture the user owns is never offered again. Sales status: 0 on sale,
        // 1 sale ended, -1 expired.
        if (lecture.isPaid()) {
            // For example, a paid lecture with sales status -1 still shows the paid label. A free
            // lecture with sales status 1 shows the sale-ended label, disabled, because the sales
            // checks come before isFree.
            buyBtn.setText(R.string.lecture_paid);
            buyBtn.setEnabled(false);
        } else if (lecture.getSalesStatus() == 1) {
            buyBtn.setText(R.string.sale_status_end);
            buyBtn.setEnabled(false);
        } else if (lecture.getSalesStatus() == -1) {
            buyBtn.setText(R.string.sale_status_expired);
            buyBtn.setEnabled(false);
        } else if (lecture.isFree()) {
            buyBtn.setText(R.string.lecture_buy_free);
            buyBtn.setEnabled(true);
        } else {
            // Reached only for an unpaid, non-free lecture whose sales status is neither 1 nor -1,
            // so 0 and any other value are buyable.
            buyBtn.setText(R.string.lecture_buy);
            buyBtn.setEnabled(true);
        }
    }

    /**
     * Returned as a plain View so the activity can attach the buy click; render never touches the
     * listener.
     */
    public View getBuyBtn() {
        return buyBtn;
    }
}
