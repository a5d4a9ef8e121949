/*
 * Renders one Lecture as a list row in the adapter_lecture layout. init inflates the layout and
 * binds the annotated view fields; renderLecture then fills them. It always writes the title,
 * teachers, dates, episode count and icon, then shows either a sale bar with the price or a
 * not-sale bar with the student count and sale status. In TYPE_MY_LECTURE_LIST mode it hides those
 * bars and shows a play-progress section, styled from the static tables by the normalised play
 * status.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.Teacher;
import com.vallenix.truman.util.NumberUtils;
import com.vallenix.truman.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LectureItemView extends FbLinearLayout {

    /**
     * Display modes for the two-argument constructor. renderLecture only checks for
     * TYPE_MY_LECTURE_LIST; any other value, including the default, gives the sales layout.
     */
    public static final int TYPE_FULL = 1;
    public static final int TYPE_LECTURE_LIST = 2;
    public static final int TYPE_MY_LECTURE_LIST = 3;
    private int mType = TYPE_LECTURE_LIST;

    /**
     * Shared by all instances, filled once in the static block and only read afterwards. All three
     * maps have the keys 0 to 3, which getPlayStatus relies on.
     */
    private static HashMap<Integer, Integer> TITLE_BAR_COLORS = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> PROGRESS_BAR_DRAWABLE = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> PLAY_STATUS_DESC = new HashMap<Integer, Integer>();

    @ViewId(R.id.adapter_lecture_detail)
    private View rootView;
    @ViewId(R.id.lecture_item_title_bar)
    private View titleBar;
    @ViewId(R.id.lecture_item_title)
    private TextView titleView;
    @ViewId(R.id.lecture_item_episode_count)
    private TextView episodeCountView;
    @ViewId(R.id.lecture_item_teachers)
    private TextView teachersView;
    @ViewId(R.id.lecture_item_time)
    private TextView timeView;
    @ViewId(R.id.lecture_item_time_icon)
    private ImageView timeIconView;
    @ViewId(R.id.lecture_item_start_time)
    private TextView startTimeView;
    @ViewId(R.id.lecture_item_end_time)
    private TextView endTimeView;
    @ViewId(R.id.lecture_item_status)
    private TextView statusView;
    @ViewId(R.id.lecture_item_price)
    private TextView priceView;
    @ViewId(R.id.lecture_item_sale_count)
    private TextView saleCountView;
    @ViewId(R.id.lecture_item_playing_progress)
    private ProgressBar playingProgressView;
    @ViewId(R.id.lecture_item_play_staus)
    private TextView playStatusView;
    @ViewId(R.id.lecture_item_progress_bar)
    private View progressBar;
    @ViewId(R.id.lecture_item_episode_bar)
    private View episodeBar;
    @ViewId(R.id.lecture_item_sale_bar)
    private View saleBar;
    @ViewId(R.id.lecture_item_not_sale_bar)
    private View notSaleBar;

    // keyed by play status: 0 not ready, 1 playing, 2 finished, 3 expired
    static {
        // Statuses 2 and 3 share the finished colour and the yellow drawable, so only
        // PLAY_STATUS_DESC tells them apart.
        TITLE_BAR_COLORS.put(0,
                R.color.my_lecture_not_ready);
        TITLE_BAR_COLORS.put(1,
                R.color.my_lecture_playing);
        TITLE_BAR_COLORS.put(2,
                R.color.my_lecture_finished);
        TITLE_BAR_COLORS.put(3,
                R.color.my_lecture_finished);

        PROGRESS_BAR_DRAWABLE.put(0,
                R.drawable.progress_bar_blue);
        PROGRESS_BAR_DRAWABLE.put(1,
                R.drawable.progress_bar_green);
        PROGRESS_BAR_DRAWABLE.put(2,
                R.drawable.progress_bar_yellow);
        PROGRESS_BAR_DRAWABLE.put(3,
                R.drawable.progress_bar_yellow);

        PLAY_STATUS_DESC.put(0,
                R.string.lecture_status_not_ready);
        PLAY_STATUS_DESC.put(1,
                R.string.lecture_status_playing);
        PLAY_STATUS_DESC.put(2,
                R.string.lecture_status_finished);
        PLAY_STATUS_DESC.put(3,
                R.string.lecture_status_expired);
    }

    public LectureItemView(Context context) {
        super(context);
    }

    /**
     * mType is set after the superclass constructor returns, so only later calls such as
     * renderLecture see the chosen mode.
     */
    public LectureItemView(Context context, int type) {
        super(context);
        mType = type;
    }

    @Override
    protected void init(Context context, LayoutInflater inflater,
            AttributeSet attrs) {
        super.init(context, inflater, attrs);
        // With attachToRoot true the layout's views become children of this view, and injection
        // must come after so the @ViewId lookups find them.
        inflater.inflate(R.layout.adapter_lecture, this, true);
        Injector.inject(this, this);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    public void renderLecture(Lecture lecture) {
        rootView.setBackgroundResource(0);
        titleView.setText(lecture.getTitle());
        teachersView.setText(formatTeacherNames(lecture));
        timeView.setText(formatLectureTime(lecture));
        episodeCountView.setText(String.format(
                getResources().getString(R.string.lecture_episodes_count),
                lecture.getClassHours()));

        startTimeView.setText(TimeUtils.formatDate(lecture.getStartTime()));
        endTimeView.setText(TimeUtils.formatDate(lecture.getEndTime()));
        // The microphone marks a playing lecture, but the not-on-sale branch below forces the
        // clock back.
        if (lecture.isPlaying()) {
            timeIconView.setImageResource(R.drawable.ic_microphone);
        } else {
            timeIconView.setImageResource(R.drawable.ic_clock);
        }
        // sales status 0: on sale
        if (lecture.getSalesStatus() == 0) {
            saleBar.setVisibility(View.VISIBLE);
            notSaleBar.setVisibility(View.GONE);
            priceView.setText(NumberUtils.formatFloat(lecture
                    .getPrice()));
        } else {
            // Any status other than 0 shows the student count instead of the price.
            rootView.setBackgroundResource(0);
            saleBar.setVisibility(View.GONE);
            notSaleBar.setVisibility(View.VISIBLE);
            saleCountView
                    .setText(String.format(
                            getResources().getString(
                                    R.string.lecture_sale_count),
                            lecture.getStudentCount()));
            timeIconView.setImageResource(R.drawable.ic_clock);
            statusView.setVisibility(View.VISIBLE);

            // -1 and 1 get their own label; any other non-zero status leaves statusView INVISIBLE,
            // so it keeps its space but shows nothing.
            switch (lecture.getSalesStatus()) {
            case -1:
                statusView.setText(getResources().getString(
                        R.string.sale_status_expired));
                break;
            case 1:
                statusView.setText(getResources().getString(
                        R.string.sale_status_end));
                break;
            default:
                statusView.setVisibility(View.INVISIBLE);
            }
        }

        // This mode hides every sales bar set above again, so the price or count written earlier
        // stays off screen.
        if (TYPE_MY_LECTURE_LIST == mType) {
            progressBar.setVisibility(View.VISIBLE);
            episodeBar.setVisibility(View.GONE);
            saleBar.setVisibility(View.GONE);
            notSaleBar.setVisibility(View.GONE);

            int playStatus = getPlayStatus(lecture);
            // The lookups never return null because getPlayStatus yields only keys the tables
            // hold; a null here would throw when unboxed to int.
            int titleBarColor = TITLE_BAR_COLORS.get(playStatus);
            titleBar.setBackgroundResource(titleBarColor);
            playingProgressView.setProgressDrawable(getResources().getDrawable(
                    PROGRESS_BAR_DRAWABLE.get(playStatus)));
            // Scaled by 100 and truncated, e.g. 0.456 gives 45.
            playingProgressView.setProgress((int) (lecture.getPlayProgress() * 100));

            playStatusView
                    .setText(getResources().getString(
                            PLAY_STATUS_DESC
                                    .get(getPlayStatus(lecture)).intValue()));
            playStatusView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A play status of 0 to 3 passes through; anything else, or a null lecture, becomes 0, e.g. 7
     * renders as not ready.
     */
    private int getPlayStatus(Lecture lecture) {
        return null != lecture
                && TITLE_BAR_COLORS.containsKey(lecture.getPlayStatus()) ? lecture
                .getPlayStatus() : 0;
    }

    /**
     * Joins names in list order with a bare comma, e.g. "A,B"; no teachers gives the empty string.
     */
    public String formatTeacherNames(Lecture lecture) {
        String names = "";
        ArrayList<String> nameList = new ArrayList<String>();
        for (Teacher t : lecture.getTeachers()) {
            nameList.add(t.getName());
        }
        if (nameList.size() > 0) {
            names = StringUtils.join(nameList, ",");
        }
        return names;
    }

    /**
     * Builds "start-end" from the same TimeUtils.formatDate strings shown in startTimeView and
     * endTimeView.
     */
    public String formatLectureTime(Lecture lecture) {
        return String.format("%s-%s",
                TimeUtils.formatDate(lecture.getStartTime()),
                TimeUtils.formatDate(lecture.getEndTime()));
    }
}
