/*
 * Shows one lecture, passed in through newInstance, as three tabs: a description rendered in a
 * WebView, a list of episodes and a list of teachers. afterViewsInflate attaches the tab click
 * handlers and list adapters in initMyView, then selects the description tab. Each tab click
 * recolours the three tab labels and dividers and switches which content view is visible. The
 * description HTML is built and loaded only on its first showing, guarded by isDescContentInit.
 * Each switch to a tab that loads or shows content logs an analytics event.
 */
package com.vallenix.truman.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.Teacher;
import com.vallenix.truman.ui.adapter.TeacherItemView;
import com.umeng.analytics.MobclickAgent;

public class LectureDetailFragment extends BaseFragment {
    /**
     * The %s placeholder receives the lecture description in formatDescHtml; the meta tags set
     * UTF-8 and a device-width viewport so the WebView scales the page to the screen.
     */
    public static final String HTML_PAGE_WRAPPER = "<html><head>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>" +
            "<body>%s<body><html>";
    private static final String KEY_LECTURE = "lecture";

    @ViewId(R.id.tabDesc)
    private View tabDescView;
    @ViewId(R.id.tabDescText)
    private TextView tabDescText;
    @ViewId(R.id.tabDescDivider)
    private View tabDescDivider;
    @ViewId(R.id.tabEpisode)
    private View tabEpisodeView;
    @ViewId(R.id.tabEpisodeText)
    private TextView tabEpisodeText;
    @ViewId(R.id.tabEpisodeDivider)
    private View tabEpisodeDivider;
    @ViewId(R.id.tabTeacher)
    private View tabTeacherView;
    @ViewId(R.id.tabTeacherText)
    private TextView tabTeacherText;
    @ViewId(R.id.tabTeacherDivider)
    private View tabTeacherDivider;

    @ViewId(R.id.contentDesc)
    private WebView descContentView;

    @ViewId(R.id.contentEpisode)
    private ListView episodeContentView;

    @ViewId(R.id.contentTeacher)
    private ListView teacherContentView;

    /**
     * Label colours for unselected and selected tabs, read from resources in onCreate.
     */
    private int tabNormalColor;
    private int tabFocusColor;

    private Lecture mLecture;

    /**
     * Set once the description is loaded into the WebView, so later visits to the tab do not
     * reload it or log the intro event again.
     */
    private boolean isDescContentInit = false;

    public static LectureDetailFragment newInstance(Lecture lecture) {
        LectureDetailFragment fragment = new LectureDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_LECTURE, lecture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mLecture = args.getParcelable(KEY_LECTURE);
        }

        // Reading colours here needs the fragment attached, which holds inside onCreate.
        tabNormalColor = getResources().getColor(R.color.black_default);
        tabFocusColor = getResources().getColor(R.color.green_default);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets a new EpisodeAdapter over the lecture's episodes on the episode list; with no
        // lecture the list is left as it is.
        super.onActivityCreated(savedInstanceState);
        if (mLecture != null) {
            EpisodeAdapter adapter = new EpisodeAdapter(getActivity());
            adapter.setItems(mLecture.getEpisodes());
            episodeContentView.setAdapter(adapter);
        }
    }

    @Override
    protected void afterViewsInflate() {
        super.afterViewsInflate();
        initMyView();
        // Selects the description tab by default; this runs after initMyView, so the adapters are
        // in place before any tab is shown.
        tabDescClick(tabDescView);
    }

    @Override
    protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lecture_detail, container, false);

    }

    private void initMyView() {
        tabDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabDescClick(v);
            }
        });
        tabEpisodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabEpisodeClick(view);
            }
        });
        tabTeacherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabTeacherClick(view);
            }
        });

        // With no lecture the click handlers still work but every tab stays empty.
        if (mLecture != null) {

            // episode list
            EpisodeAdapter episodeAdapter = new EpisodeAdapter(getActivity());
            episodeAdapter.setItems(mLecture.getEpisodes());
            episodeContentView.setAdapter(episodeAdapter);

            // teacher list
            TeacherAdapter teacherAdapter = new TeacherAdapter(getActivity());
            teacherAdapter.setItems(mLecture.getTeachers());
            teacherContentView.setAdapter(teacherAdapter);

            // desc will load on the first visit
        }
    }

    /**
     * The three tab methods follow one pattern: the chosen tab gets the focus colour and a visible
     * divider, the other two get the normal colour and hidden dividers, then its content view is
     * shown.
     */
    public void tabDescClick(View v) {
        tabDescText.setTextColor(tabFocusColor);
        tabDescDivider.setVisibility(View.VISIBLE);
        tabEpisodeText.setTextColor(tabNormalColor);
        tabEpisodeDivider.setVisibility(View.INVISIBLE);
        tabTeacherText.setTextColor(tabNormalColor);
        tabTeacherDivider.setVisibility(View.INVISIBLE);
        showDescView();
    }

    public void tabEpisodeClick(View v) {
        tabEpisodeText.setTextColor(tabFocusColor);
        tabEpisodeDivider.setVisibility(View.VISIBLE);
        tabDescText.setTextColor(tabNormalColor);
        tabDescDivider.setVisibility(View.INVISIBLE);
        tabTeacherText.setTextColor(tabNormalColor);
        tabTeacherDivider.setVisibility(View.INVISIBLE);
        showEpisodeView();
    }

    public void tabTeacherClick(View v) {
        tabTeacherText.setTextColor(tabFocusColor);
        tabTeacherDivider.setVisibility(View.VISIBLE);
        tabDescText.setTextColor(tabNormalColor);
        tabDescDivider.setVisibility(View.INVISIBLE);
        tabEpisodeText.setTextColor(tabNormalColor);
        tabEpisodeDivider.setVisibility(View.INVISIBLE);
        showTeacherView();
    }

    /**
     * Loads the description only while the lecture exists and the flag is unset; the flag is set
     * before loading so the load happens once. A null base URL is passed, so the HTML is loaded
     * with no base address for resolving relative links.
     */
    private void showDescView() {
        descContentView.setVisibility(View.VISIBLE);
        episodeContentView.setVisibility(View.INVISIBLE);
        teacherContentView.setVisibility(View.INVISIBLE);
        if (mLecture != null && !isDescContentInit) {
            isDescContentInit = true;
            descContentView.loadDataWithBaseURL(null, formatDescHtml(), "text/html", "UTF-8", null);
            MobclickAgent.onEvent(getActivity(), "lecture_detail_intro");
        }
    }

    /**
     * Hides the other two views with GONE rather than INVISIBLE, so they take no layout space
     * while episodes show.
     */
    private void showEpisodeView() {
        episodeContentView.setVisibility(View.VISIBLE);
        descContentView.setVisibility(View.GONE);
        teacherContentView.setVisibility(View.GONE);
        MobclickAgent.onEvent(getActivity(), "lecture_detail_episodes");
    }

    /**
     * Logs the teacher event on every visit, unlike the description event.
     */
    private void showTeacherView() {
        teacherContentView.setVisibility(View.VISIBLE);
        descContentView.setVisibility(View.INVISIBLE);
        episodeContentView.setVisibility(View.INVISIBLE);
        MobclickAgent.onEvent(getActivity(), "lecture_detail_teacher");
    }

    /**
     * Wraps the description in the page template, then rewrites pixel sizes: for example
     * width="640px" height="480px" becomes width="100%" with the height attribute removed, so
     * images fit the screen width and keep their aspect ratio. Returns an empty string without a
     * lecture.
     */
    private String formatDescHtml() {
        String html = "";
        if (mLecture != null) {
            html = String.format(HTML_PAGE_WRAPPER, mLecture.getDesc())
                    // stretch fixed pixel widths to full width and drop fixed heights
                    .replaceAll("width=\"[0-9]+px\"", "width=\"100%\"")
                    .replaceAll("height=\"[0-9]+px\"", "");
        }
        return html;
    }

    /**
     * Creates a TeacherItemView per row and lets it render the Teacher.
     */
    protected class TeacherAdapter extends FbListAdapter<Teacher> {

        public TeacherAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getReuseId() {
            return R.layout.adapter_lecture_teacher;
        }

        @Override
        protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return new TeacherItemView(context);
        }

        @Override
        protected void bindView(int position, View view) {
            ((TeacherItemView) view).render(getItem(position));
        }
    }

    /**
     * Inflates the row layout and fills its time and title views; findViewById runs on every bind.
     */
    protected class EpisodeAdapter extends FbListAdapter<Episode> {

        public EpisodeAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getReuseId() {
            return R.layout.adapter_lecture_episode;
        }

        @Override
        protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.adapter_lecture_episode, parent, false);
            return v;
        }

        @Override
        protected void bindView(int position, View view) {
            Episode data = getItem(position);
            TextView timeView = (TextView) view.findViewById(R.id.episode_time);
            timeView.setText(data.formatTime());
            TextView titleView = (TextView) view.findViewById(R.id.episode_title);
            titleView.setText(data.getName());
        }
    }
}
