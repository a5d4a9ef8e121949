/*
 * Runs a live class screen. It fetches the episode, enters the live room through the engine on a
 * background task, and renders what the engine reports back on the main thread. Until the room
 * answers, a cover shows the episode title, teacher and period with a clock. The clock counts down
 * to the scheduled start, then shows time past that start, then time since the actual start, and
 * finally overtime. Engine callbacks drive room and mic state, keynote pages, strokes and chat;
 * the keynote is a downloaded PDF or per-page bitmaps cached and prefetched. Phone busy and idle
 * events tear the session down with destoryPlay and rebuild it with resumePlay.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.broadcast.BroadcastConfig;
import com.vallenix.android.common.broadcast.intent.DialogButtonClickIntent;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.fragment.dialog.FbAlertDialogFragment;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.util.ExceptionUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.pdfrender.MuPDFCore;
import com.vallenix.pdfrender.MuPDFPageAdapter;
import com.vallenix.pdfrender.MuPDFReaderView;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.VideoActivity;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.api.GetKeynoteApi;
import com.vallenix.truman.api.GetKeynotePageApi;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.Stroke;
import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.datasource.KeynoteLocalCache;
import com.vallenix.truman.engine.Callback;
import com.vallenix.truman.engine.Live;
import com.vallenix.truman.engine.Registry;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.fragment.ChatFragment;
import com.vallenix.truman.fragment.StrokeFragment;
import com.vallenix.truman.fragment.dialog.ProgressDialogFragment;
import com.vallenix.truman.logic.KeynoteLogic;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.ui.bar.BackBar;
import com.vallenix.truman.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;

import static com.vallenix.truman.engine.Callback.*;

/**
 * mContextDelegate, getTimeLogic, the phone state hooks and the broadcast plumbing used below come
 * from the base class chain, since none is declared here.
 */
public class LiveActivity extends VideoActivity {
    private static final String TAG = "LiveActivity";
    /**
     * Tags used to look the fragments up again: the stroke fragment is added in onCreate, the chat
     * fragment on the first toggleChatFragment.
     */
    private static final String chatFragmentTag = "com.vallenix.truman.live.chat";
    private static final String strokeFragmentTag = "com.vallenix.truman.live.stroke";
    /**
     * Maps the value of roomInfo.getMyMicStatus() to the icon that renderMicStatus draws; two
     * statuses share the applying icon and two share the unavailable icon.
     */
    private static HashMap<Integer, Integer> MIC_STATUS_DRAWABLE_MAP = new HashMap<Integer, Integer>();
    static {
        // mic status -> icon
        MIC_STATUS_DRAWABLE_MAP.put(RoomInfo.MIC_STATUS_IDLE, R.drawable.mic_idle);
        MIC_STATUS_DRAWABLE_MAP.put(RoomInfo.MIC_STATUS_APPLYING, R.drawable.mic_apply);
        MIC_STATUS_DRAWABLE_MAP.put(25, R.drawable.mic_apply);
        MIC_STATUS_DRAWABLE_MAP.put(RoomInfo.MIC_STATUS_SPEAKING, R.drawable.mic_approved);
        MIC_STATUS_DRAWABLE_MAP.put(RoomInfo.MIC_STATUS_QUEUE_CLOSED, R.drawable.mic_unavailable);
        MIC_STATUS_DRAWABLE_MAP.put(999, R.drawable.mic_unavailable);
    }
    @ViewId(R.id.episode_cover_page)
    private LinearLayout episodeCoverPage;
    @ViewId(R.id.count_down_text)
    private TextView countDownText;
    @ViewId(R.id.title_bar)
    private BackBar titleBar;
    @ViewId(R.id.bottom_bar)
    private RelativeLayout bottomBar;
    @ViewId(R.id.keynote_container)
    private LinearLayout keynoteContainer;
    @ViewId(R.id.keynote_view)
    private ImageView keynoteView;
    @ViewId(R.id.keynote_pdf_container)
    private ViewGroup keynotePdfViewContainer;
    @ViewId(R.id.keynote_inner_container)
    private FrameLayout keynoteInnerContainer;
    @ViewId(R.id.refresh_keynote)
    private LinearLayout refreshKeynoteView;
    @ViewId(R.id.chat_mic_icon)
    private ImageView chatMicIcon;
    @ViewId(R.id.episode_title)
    private TextView episodeTitle;
    @ViewId(R.id.teacher_name)
    private TextView teacherNameView;
    @ViewId(R.id.episode_time)
    private TextView episodeTime;
    /**
     * Read once when the activity object is built, so every API call from this screen uses the
     * course set current at that moment.
     */
    private int courseId = AppConfig.getInstance().getCourseSet().getId();
    private int episodeId;
    private Episode episode;
    /**
     * Ties this activity to the engine for one session; resumePlay creates it only when absent,
     * destoryPlay unregisters it and sets it back to null.
     */
    private Registry contextRegistry = null;
    /**
     * Flipped by taps on the keynote area and reapplied by resumePlay, so the bars keep their
     * state across a phone-call pause.
     */
    private boolean showToolBar = false;
    /**
     * The background task that runs enterRoom; destoryPlay cancels it and drops the reference.
     */
    private LiveTask liveTask = null;
    /**
     * Engine for the current session: resumePlay always puts in a new one, destoryPlay disposes it
     * and nulls the field, and toggleMic and enterRoom check it for null.
     */
    private Live live = null;
    /**
     * Null until CALLBACK_ON_ROOM_INFO; the mic and user callbacks then update it in place.
     */
    private RoomInfo roomInfo;
    /**
     * Set by CALLBACK_ON_KEYNOTE_INFO; its current page index is read by both loaders and changed
     * by CALLBACK_ON_PAGE_TO.
     */
    private KeynoteInfo keynoteInfo;
    /**
     * Decides whether the back key asks for confirmation before leaving.
     */
    private boolean isClassStarted = false;
    /**
     * True between destoryPlay and the next resumePlay; the engine callback handler drops every
     * message while it is set.
     */
    private boolean destory = false;
    /**
     * Set by engine error 409 and never cleared here, so after that no later engine error raises
     * an alert.
     */
    private boolean isKickout = false;
    /**
     * The four clocks that write countDownText; each starter calls clearTimer first, so at most
     * one of them runs.
     */
    private CountDownTimer startCountDownTimer;
    private Timer startDelayTimer;
    private Timer startTimer;
    private Timer overtimeTimer;
    /**
     * The PDF core and its reader view are created once per activity by initPdfReaderView and
     * reused for every later page.
     */
    private MuPDFCore pdfCore = null;
    private MuPDFReaderView pdfReaderView = null;
    /**
     * Local record of whether this user's mic request is on; it decides whether the next toggleMic
     * revokes or applies.
     */
    private boolean isMicOn = false;
    /**
     * Selects the keynote mode in loadKeynote: false for the whole PDF file, true for one bitmap
     * per page.
     */
    private boolean usePageImage = false;
    /**
     * Set from the episode in fetchEpisode so it can be copied into roomInfo when the room
     * answers.
     */
    private String teacherName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the stroke fragment is built, since that fragment receives episodeId.
        readIntent();
        // The fullscreen flag is added to the window's current attributes, so other flags already
        // set are kept.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        // showToolBar starts false, so both bars are hidden until the keynote area is tapped.
        toggleBarVisibility(showToolBar);
        keynoteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolBar = !showToolBar;
                toggleBarVisibility(showToolBar);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // The stroke layer starts without a keynote. onKeynoteInfo passes it the keynote and page
        // once a page is shown.
        StrokeFragment strokeFragment = StrokeFragment.newInstance(episodeId, -1, -1, -1L);
        fm.beginTransaction()
                .add(R.id.stroke_container, strokeFragment, strokeFragmentTag)
                .commit();
        // Starts the first session: enter-room dialog, new engine, then the episode fetch.
        resumePlay();
        // Analytics event counted once per activity creation; onResume counts a separate one on
        // every resume.
        MobclickAgent.onEvent(getActivity(), "live");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "live_resume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen awake only between onStart and onStop, while the class is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Tears down task, timers, registry and engine first, then releases the PDF core when a
        // keynote file was opened.
        destoryPlay();
        if (pdfCore != null) {
            pdfCore.onDestroy();
        }
        super.onDestroy();
    }

    protected void readIntent() {
        // A missing extra yields -1, which like any negative id closes the screen.
        episodeId = getIntent().getIntExtra("episode_id", -1);
        if (episodeId < 0) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("DIALOG_BUTTON_CLICKED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Each alert dialog declared in this class closes the activity when its button is clicked;
        // any other broadcast goes to the base class.
        if (intent.getAction().equals("DIALOG_BUTTON_CLICKED")) {
            DialogButtonClickIntent dialogButtonClickIntent = new DialogButtonClickIntent(intent);
            if (dialogButtonClickIntent.match(this, AuthErrorAlertDialog.class)) {
                finish();
            } else if (dialogButtonClickIntent.match(this, ServerErrorAlertDialog.class)) {
                finish();
            } else if (dialogButtonClickIntent.match(this, NetworkErrorAlertDialog.class)) {
                finish();
            } else if (dialogButtonClickIntent.match(this, KickedErrorAlertDialog.class)) {
                finish();
            } else if (dialogButtonClickIntent.match(this, QuitRoomAlertDialog.class)) {
                finish();
            } else if (dialogButtonClickIntent.match(this, EndClassAlertDialog.class)) {
                finish();
            }
        } else {
            super.onBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Once the class is running, leaving goes through QuitRoomAlertDialog, whose button then
        // finishes the activity through onBroadcast.
        if (isClassStarted) {
            mContextDelegate.showDialog(QuitRoomAlertDialog.class);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows or hides the title and bottom bars together; GONE frees their space for the keynote.
     */
    private void toggleBarVisibility(boolean showToolBar) {
       if (showToolBar) {
           titleBar.setVisibility(View.VISIBLE);
           bottomBar.setVisibility(View.VISIBLE);
       } else {
           titleBar.setVisibility(View.GONE);
           bottomBar.setVisibility(View.GONE);
       }
    }

    /**
     * Cancels and nulls every clock; the nulling is what lets a queued startTimer tick see it was
     * stopped.
     */
    private void clearTimer() {
        if (startCountDownTimer != null) {
            startCountDownTimer.cancel();
            startCountDownTimer = null;
        }
        if (startDelayTimer != null) {
            startDelayTimer.cancel();
            startDelayTimer = null;
        }
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        if (overtimeTimer != null) {
            overtimeTimer.cancel();
            overtimeTimer = null;
        }
    }

    /**
     * Shows time elapsed since the episode's scheduled start, used after the countdown ends or
     * when the start is already past at fetch. A java.util.Timer runs its tasks on its own thread,
     * so each tick posts the text change to the UI thread. Example: scheduled start 10:00, now
     * 10:03, so 180,000 ms is formatted. The first tick is due at once because the first run time
     * is now.
     */
    private void startDelayTimer() {
        clearTimer();
        final long startTime = episode.getStartTime();
        startDelayTimer = new Timer();
        startDelayTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long now = getTimeLogic().getCurrentTime();
                        long duration = now - startTime;
                        countDownText.setText("开课时间已过 " + TimeUtils.formatDurationInMs(duration));
                    }
                });
            }
        }, new Date(), 1000L);
    }

    /**
     * Shows time since the room's actual start, taken from roomInfo, and hands over to the
     * overtime clock once the episode's end is reached. Example: room started 10:02, end 11:00; at
     * 10:30 it shows 28 minutes, and the first tick at or after 11:00 switches clocks instead of
     * writing text.
     */
    private void startStartTimer() {
        clearTimer();
        final long startTime = roomInfo.getStartTime();
        startTimer = new Timer();
        startTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick queued before clearTimer (teardown, or an earlier tick's switch to
                        // overtime) finds startTimer null and does nothing.
                        if (startTimer == null) {
                            return;
                        }
                        long now = getTimeLogic().getCurrentTime();
                        long duration = now - startTime;
                        // Equal times count as ended, so the switch happens on the tick at exactly
                        // the end time.
                        if (now - episode.getEndTime() >= 0) {
                            startTimer.cancel();
                            startTimer = null;
                            startOvertimeTimer();
                        } else {
                            countDownText.setText("已开课 " + TimeUtils.formatDurationInMs(duration));
                        }
                    }
                });
            }
        }, new Date(), 1000L);
    }

    /**
     * Freezes the elapsed part at the end of the episode and adds the running overtime. Example:
     * room start 10:02 and end 11:00 give a fixed 58 minutes; at 11:05 the overtime part is 5
     * minutes.
     */
    private void startOvertimeTimer() {
        clearTimer();
        final long duration = episode.getEndTime() - roomInfo.getStartTime();
        overtimeTimer = new Timer();
        overtimeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long now = getTimeLogic().getCurrentTime();
                        long overtime = now - episode.getEndTime();
                        countDownText.setText("已开课 "
                                + TimeUtils.formatDurationInMs(duration)
                                + "(+" + TimeUtils.formatDurationInMs(overtime) + ")");
                    }
                });
            }
        }, new Date(), 1000L);

    }

    /**
     * Every session start goes through the episode fetch; the room is entered only after it
     * succeeds.
     */
    private void loadData() {
        fetchEpisode(courseId, episodeId);
    }

    /**
     * On success the episode is stored before LiveTask starts, because enterRoom reads the ticket
     * from it on the background thread. The cover is filled and the clock chosen from the
     * scheduled start versus the current time.
     */
    private void fetchEpisode(final int courseId, final int episodeId) {
        new GetEpisodeApi(courseId, episodeId) {
            @Override
            protected void onSuccess(final Episode fetchedEpisode) {
                episode = fetchedEpisode;
                liveTask = new LiveTask();
                liveTask.execute();
                titleBar.setTitle(episode.getTitle());

                long startTime = episode.getStartTime();
                episodeCoverPage.setVisibility(View.VISIBLE);
                episodeTitle.setText(episode.getTitle());
                // Kept so that CALLBACK_ON_ROOM_INFO can copy the name into roomInfo.
                teacherName = episode.getTeacher().getName();
                // fall back to the teacher id when no name is given
                if (teacherName == null || teacherName.isEmpty()) {
                    teacherName = String.valueOf(episode.getTeacher().getId());
                }
                teacherNameView.setText(teacherName);
                String timeString = TimeUtils.formatPeriod(startTime, episode.getEndTime());
                episodeTime.setText(timeString);
                long now = getTimeLogic().getCurrentTime();
                // Example: start 10:00 and now 09:58 give 120,000 ms, so the countdown ticks each
                // second with the remaining time and at zero switches to the delay clock. Zero or
                // a negative value skips the countdown.
                long duration = startTime - now;
                if (duration > 0) {
                    // Clears any clock left from an earlier session so only the countdown writes
                    // countDownText.
                    clearTimer();
                    startCountDownTimer = new CountDownTimer(duration, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            final long millisUntilStartClass = millisUntilFinished;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countDownText.setText("距离开课 " + TimeUtils.formatDurationInMs(millisUntilStartClass));
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startDelayTimer();
                                }
                            });
                        }
                    }.start();
                } else {
                    startDelayTimer();
                }
            }

            @Override
            protected void onFailed(ApiException apiException) {
                super.onFailed(apiException);
                // The failure replaces the entering-room dialog; the alert's button closes the
                // activity.
                mContextDelegate.dismissDialog(EnterRoomDialog.class);
                // A negative status code picks the network alert; any other code, such as 500,
                // picks the server alert.
                mContextDelegate.showDialog(ExceptionUtils.getHttpStatusCode(apiException) < 0
                        ? NetworkErrorAlertDialog.class : ServerErrorAlertDialog.class);
            }
        }.call(getActivity());
    }

    /**
     * Click handler for the retry view. keynoteInfo must already be set by
     * CALLBACK_ON_KEYNOTE_INFO.
     */
    public void refreshKeynote(View v) {
        // Takes the same path as the engine callback, so a file or bitmap already cached is used
        // without a new download.
        loadKeynote(courseId, keynoteInfo.getId(), keynoteInfo.getCurrentPageIndex());
    }

    /**
     * Does nothing until CALLBACK_ON_ROOM_INFO sets roomInfo. The first tap adds the chat
     * fragment, later taps hide or show it, and the view's selected state flips every time.
     */
    public void toggleChatFragment(View v) {
        if (roomInfo != null) {
            v.setSelected(!v.isSelected());
            FragmentManager fm = getSupportFragmentManager();
            ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
            if (chatFragment == null) {
                // Head counts come from roomInfo when the fragment is first made; later room
                // changes reach it through renderRoomInfo.
                chatFragment = ChatFragment.newInstance(roomInfo.getTeacherCount(), roomInfo.getStudentCount(), episodeId, -1L);
                fm.beginTransaction()
                        .add(R.id.chat_container, chatFragment, chatFragmentTag)
                        .commit();
            } else {
                if (chatFragment.isVisible()) {
                    fm.beginTransaction()
                            .hide(chatFragment)
                            .commit();
                } else {
                    fm.beginTransaction()
                            .show(chatFragment)
                            .commit();
                }
            }
        }
    }

    /**
     * Does nothing until CALLBACK_ON_ROOM_INFO sets roomInfo, nor while the phone is busy and
     * live is null. With no logged-in user, the revoke is sent with user id 0. isMicOn turns
     * true only when applyMic returns a positive value, and the icon is drawn from roomInfo's
     * status rather than from isMicOn.
     */
    public void toggleMic(View v) {
        if (roomInfo != null && live != null && !roomInfo.isMicQueueClosed()) {
            int userId = 0;
            try {
                userId = UserLogic.getInstance().getUserId();
            } catch (NotLoginException e) {
                e.printStackTrace();
            }
            if (isMicOn) {
                // 取消上麦
                live.revokeMic(userId);
                isMicOn = false;
            } else {
                // 上麦
                int succ = live.applyMic();
                L.d(TAG, "applyMic: ret" + succ);
                if (succ > 0) {
                    isMicOn = true;
                }
            }
            renderMicStatus();
        }
    }

    /**
     * In PDF mode an existing reader view only moves to the page; otherwise the cached file is
     * opened or the whole file is downloaded. In bitmap mode a cached page is shown at once, else
     * that single page is downloaded.
     */
    private void loadKeynote(final int courseId, final int keynoteId, final int pageIndex) {
        L.d(TAG, "loadKeynote");
        if (!usePageImage) {
            if (pdfReaderView != null) {
                showKeynote(pageIndex);
            } else {
                File keynoteFile = KeynoteLocalCache.getInstance().keynoteFile(courseId, keynoteId);
                if (keynoteFile.exists()) {
                    onKeynoteLoaded(courseId, keynoteId, pageIndex, keynoteFile);
                } else {
                    fetchKeynote(courseId, keynoteId);
                }
            }
        } else {
            Bitmap bitmap = KeynoteLogic.getInstance().getKeynote(courseId, keynoteId, pageIndex);
            if (bitmap != null) {
                onKeynoteLoaded(courseId, keynoteId, pageIndex, bitmap);
            } else {
                fetchKeynotePage(courseId, keynoteId, pageIndex);
            }
        }
    }

    /**
     * Does nothing until a reader view exists. Moves the reader to the page and tells the stroke
     * fragment the keynote id and page, so drawn strokes follow the page shown.
     */
    private void showKeynote(int pageIndex) {
        if (pdfReaderView != null) {
            showKeynote();
            pdfReaderView.setDisplayedViewIndex(pageIndex);
            pdfReaderView.refresh(false);
            StrokeFragment strokeFragment = (StrokeFragment) getSupportFragmentManager().findFragmentByTag(strokeFragmentTag);
            if (strokeFragment != null) {
                strokeFragment.onKeynoteInfo(keynoteInfo.getId(), pageIndex, -1L);
            }
        }
    }

    /**
     * Used for both a cached and a freshly downloaded PDF file.
     */
    private void onKeynoteLoaded(final int courseId, final int keynoteId, final int pageIndex, File keynoteFile) {
        L.d(TAG, "onKeynoteLoaded");
        initPdfReaderView(keynoteFile);
        showKeynote(pageIndex);
    }

    /**
     * Builds the reader once; if the core cannot open the file, the retry view is shown and the
     * reader stays null, so the following showKeynote does nothing and the retry view remains.
     */
    private void initPdfReaderView(File keynoteFile) {
        if (pdfReaderView == null) {
            try {
                pdfCore = new MuPDFCore(this, keynoteFile.getAbsolutePath());
            } catch (Exception e) {
                pdfCore = null;
                showKeynoteLoadFail();
                return;
            }
            pdfReaderView = new MuPDFReaderView(this);
            // Kept disabled; the page is changed only through setDisplayedViewIndex from the
            // keynote callbacks.
            pdfReaderView.setEnabled(false);
            keynotePdfViewContainer.addView(pdfReaderView);
            pdfReaderView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            pdfReaderView.setAdapter(new MuPDFPageAdapter(this, pdfCore));
        }
    }

    /**
     * Only the page that is still current is displayed; a late or prefetched page is just kept in
     * the cache. Each loaded page then fetches the next uncached one, so the rest of the deck is
     * chained in. Example: 10 pages, current 3: pages 4, 5, up to 9 are fetched one after another,
     * stopping early at a page already cached.
     */
    private void onKeynoteLoaded(final int courseId, final int keynoteId, final int pageIndex, Bitmap bitmap) {
        if (pageIndex == keynoteInfo.getCurrentPageIndex()) {
            showKeynote();
            keynoteView.setImageBitmap(bitmap);
            StrokeFragment strokeFragment = (StrokeFragment) getSupportFragmentManager().findFragmentByTag(strokeFragmentTag);
            if (strokeFragment != null) {
                strokeFragment.onKeynoteInfo(keynoteId, pageIndex, -1L);
            }
        }
        // 预取下一页
        int nextPageIndex = pageIndex + 1;
        if (nextPageIndex < keynoteInfo.getTotalPageNumber()) {
            Bitmap nextBitmap = KeynoteLogic.getInstance().getKeynote(courseId, keynoteId, nextPageIndex);
            if (nextBitmap == null) {
                fetchKeynotePage(courseId, keynoteId, nextPageIndex);
            }
        }
    }

    /**
     * Downloads the whole keynote file. On success it opens the page current when the download
     * ends, so a page change during the download is honoured.
     */
    private void fetchKeynote(final int courseId, final int keynoteId) {
        L.d(TAG, "fetchKeynote");

        new GetKeynoteApi(courseId, keynoteId) {
            @Override
            protected void onSuccess(File keynoteFile) {
                onKeynoteLoaded(courseId, keynoteId, keynoteInfo.getCurrentPageIndex(), keynoteFile);
            }

            @Override
            protected boolean onHttpStatusException(HttpStatusException httpStatusException) {
                boolean handled = false;
                // A 404 only shows a toast; other HTTP statuses go to the base handling.
                if (ExceptionUtils.getHttpStatusCode(httpStatusException) == 404) {
                    UIUtils.toast("讲义不存在");
                    handled = true;
                } else {
                    handled = super.onHttpStatusException(httpStatusException);
                }
                return handled;
            }

            @Override
            protected void onFailed(ApiException apiException) {
                // Any failure shows the retry view, whose tap calls refreshKeynote.
                L.e(getActivity(), apiName() + " failed", apiException);
                showKeynoteLoadFail();
            }

            @Override
            protected void onFinish() {
            }
        }.call(getActivity());
    }

    /**
     * Downloads one page bitmap and stores it in the KeynoteLogic cache before handling it, so
     * later loads of that page skip the network.
     */
    private void fetchKeynotePage(final int courseId, final int keynoteId, final int pageIndex) {
        new GetKeynotePageApi(courseId, keynoteId, pageIndex) {
            @Override
            protected void onSuccess(Bitmap bitmap) {
                KeynoteLogic.getInstance().saveKeynote(courseId, keynoteId, pageIndex, bitmap);
                onKeynoteLoaded(courseId, keynoteId, pageIndex, bitmap);
            }

            @Override
            protected boolean onHttpStatusException(HttpStatusException httpStatusException) {
                boolean handled = false;
                if (ExceptionUtils.getHttpStatusCode(httpStatusException) == 404) {
                    UIUtils.toast("讲义不存在");
                    handled = true;
                } else {
                    handled = super.onHttpStatusException(httpStatusException);
                }
                return handled;
            }

            @Override
            protected void onFailed(ApiException apiException) {
                L.e(getActivity(), "GetKeynoteApi failed", apiException);
                // Only a failure of the page on screen shows the retry view; a failed prefetch is
                // just logged.
                if (pageIndex == keynoteInfo.getCurrentPageIndex()) {
                    showKeynoteLoadFail();
                }
            }

            @Override
            protected void onFinish() {
            }
        }.call(getActivity());
    }

    @Override
    protected void onPhoneIdle() {
        L.d(TAG, "onPhoneIdle");
        resumePlay();
    }

    @Override
    protected void onPhoneBusy() {
        L.d(TAG, "onPhoneBusy");
        pausePlay();
    }

    /**
     * Clears destory first so the new engine's messages are handled. Each call builds a new Live
     * and refetches the episode; the registry is made only when absent.
     */
    private void resumePlay() {
        destory = false;
        showCover();
        toggleBarVisibility(showToolBar);
        mContextDelegate.showDialog(EnterRoomDialog.class);
        if (contextRegistry == null) {
            contextRegistry = new Registry();
            contextRegistry.registerLive(this);
        }
        live = new Live();
        loadData();
    }

    private void pausePlay() {
        showCover();
        destoryPlay();
    }

    /**
     * Sets destory first so messages still queued from the old engine are dropped. The task is
     * cancelled with interrupt, then all clocks stop, the registry is released and the engine
     * disposed.
     */
    private void destoryPlay() {
        destory = true;
        if (liveTask != null) {
            if (!liveTask.isCancelled()) {
                liveTask.cancel(true);
            }
            liveTask = null;
        }
        clearTimer();
        if (contextRegistry != null) {
            contextRegistry.unRegisterLive();
            contextRegistry = null;
        }
        if (live != null) {
            live.dispose();
            live = null;
        }
    }

    /**
     * The keynote area shows one of three exclusive states: cover, keynote or retry view; each of
     * these three helpers sets all three views.
     */
    private void showCover() {
        episodeCoverPage.setVisibility(View.VISIBLE);
        keynoteInnerContainer.setVisibility(View.GONE);
        refreshKeynoteView.setVisibility(View.GONE);
    }

    private void showKeynote() {
        keynoteInnerContainer.setVisibility(View.VISIBLE);
        refreshKeynoteView.setVisibility(View.GONE);
        episodeCoverPage.setVisibility(View.GONE);
    }

    private void showKeynoteLoadFail() {
        refreshKeynoteView.setVisibility(View.VISIBLE);
        keynoteInnerContainer.setVisibility(View.GONE);
        episodeCoverPage.setVisibility(View.GONE);
    }

    /**
     * Runs on LiveTask's background thread. The callback's handler is bound to the main looper, so
     * every engine message is handled on the UI thread. The room is then entered with the episode
     * ticket.
     */
    private void enterRoom() {
        // The engine is read once: destoryPlay may dispose it and null the field while this runs,
        // and resumePlay may put a new one there. A disposed engine only answers with errors. A
        // task started after destoryPlay finds no engine and enters nothing.
        final Live live = this.live;
        if (live == null) {
            return;
        }
        live.init();
        final Callback callback = new Callback(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages arriving after destoryPlay belong to a torn-down session and are
                // ignored.
                if (!destory) {
                    L.d(TAG, "Engine callback msg.what:" + msg.what);
                    int userId;
                    switch (msg.what) {
                        case CALLBACK_ON_ROOM_INFO:
                            // entered room
                            mContextDelegate.dismissDialog(EnterRoomDialog.class);
                            roomInfo = (RoomInfo) msg.obj;
                            if (roomInfo != null) {
                                // A positive start time means the class was already running on
                                // entry, so the elapsed-time timer starts at once instead of
                                // waiting for CALLBACK_ON_CLASS_STARTED.
                                if (roomInfo.getStartTime() > 0) {
                                    isClassStarted = true;
                                    startStartTimer();
                                } else {
                                    isClassStarted = false;
                                }
                                try {
                                    roomInfo.setLoginUserId(UserLogic.getInstance().getUserId());
                                } catch (NotLoginException e) {
                                    e.printStackTrace();
                                }
                                // The name comes from the episode, falling back to the teacher id
                                // when blank.
                                roomInfo.setTeacherName(teacherName);
                                renderMicStatus();
                            }
                            break;
                        case CALLBACK_ON_USER_ENTER:
                            // user entered room
                            userId = msg.arg1;
                            int roomId = msg.arg2;
                            // Enter events for a different room id are ignored.
                            if (roomInfo.getRoomId() == roomId) {
                                roomInfo.userEnter(userId);
                                renderRoomInfo();
                            }
                            break;
                        case CALLBACK_ON_USER_QUIT:
                            // user quit room
                            userId = msg.arg1;
                            roomInfo.userQuit(userId);
                            renderRoomInfo();
                            break;
                        case CALLBACK_ON_CLASS_STARTED:
                            // class started
                            isClassStarted = true;
                            startStartTimer();
                            break;
                        case CALLBACK_ON_CLASS_ENDED:
                            // class ended
                            isClassStarted = false;
                            // The class is over; the alert's button closes the screen.
                            mContextDelegate.showDialog(EndClassAlertDialog.class);
                            break;
                        // The mic cases below change the mic queue on roomInfo, so they rely on
                        // CALLBACK_ON_ROOM_INFO having set it first.
                        case CALLBACK_ON_MIC_APPLIED:
                            userId = msg.arg1;
                            roomInfo.micApplied(userId);
                            renderRoomInfo();
                            renderMicStatus();
                            break;
                        case CALLBACK_ON_MIC_APPROVED:
                            userId = msg.arg1;
                            roomInfo.micApproved(userId);
                            renderRoomInfo();
                            renderMicStatus();
                            break;
                        case CALLBACK_ON_MIC_CANCELED:
                            userId = msg.arg1;
                            roomInfo.micCanceled(userId);
                            // The teacher cancelled this student's request, so the next tap
                            // applies again.
                            if (userId == roomInfo.getLoginUserId()) {
                                isMicOn = false;
                            }
                            renderMicStatus();
                            renderRoomInfo();
                            break;
                        case CALLBACK_ON_MIC_QUEUE_CLOSED:
                            roomInfo.closeMicQueue();
                            renderMicStatus();
                            renderRoomInfo();
                            break;
                        case CALLBACK_ON_MIC_QUEUE_OPENED:
                            roomInfo.openMicQueue();
                            renderMicStatus();
                            break;
                        case CALLBACK_ON_MIC_CANCEL_ALL:
                            roomInfo.micCancelAll();
                            isMicOn = false;
                            renderMicStatus();
                            renderRoomInfo();
                            break;
                        case CALLBACK_ON_ERROR:
                            // engine error
                            mContextDelegate.dismissDialog(EnterRoomDialog.class);
                            // After a kick, later engine errors dismiss the entering dialog but
                            // raise no new alert.
                            if (!isKickout) {
                                int errorCode = (Integer) msg.obj;
                                // 401, 403 and 405 show the auth alert, 402 the network alert, 505
                                // the server alert, and 409 the kick alert; 400 shows the entering
                                // dialog again. Other codes only dismiss it.
                                if (errorCode == 401 || errorCode == 403 || errorCode == 405) {
                                    mContextDelegate.showDialog(AuthErrorAlertDialog.class);
                                } else if (errorCode == 402) {
                                    mContextDelegate.showDialog(NetworkErrorAlertDialog.class);
                                } else if (errorCode == 505) {
                                    mContextDelegate.showDialog(ServerErrorAlertDialog.class);
                                } else if (errorCode == 409) {
                                    isKickout = true;
                                    mContextDelegate.showDialog(KickedErrorAlertDialog.class);
                                } else if (errorCode == 400) {
                                    mContextDelegate.showDialog(EnterRoomDialog.class);
                                }
                            }
                            break;
                        case CALLBACK_ON_KEYNOTE_INFO:
                            // keynote initialized
                            keynoteInfo = (KeynoteInfo) msg.obj;
                            loadKeynote(courseId, keynoteInfo.getId(), keynoteInfo.getCurrentPageIndex());
                            break;
                        case CALLBACK_ON_PAGE_TO:
                            // 清除之前页的笔记
                            eraseStroke(keynoteInfo.getCurrentPageIndex());
                            // 载入新的页
                            Integer pageIndex = (Integer) msg.obj;
                            L.d(TAG, "CALLBACK_ON_PAGE_TO: " + pageIndex);
                            // Must follow the erase above, since eraseStroke was given the old
                            // index; after this update it would clear the new page instead.
                            keynoteInfo.setCurrentPageIndex(pageIndex);
                            loadKeynote(courseId, keynoteInfo.getId(), pageIndex);
                            break;
                        case CALLBACK_ON_SYNC_STROKE:
                            // Strokes go to the stroke fragment added in onCreate; if it is gone
                            // the stroke is dropped.
                            Stroke stroke = (Stroke) msg.obj;
                            StrokeFragment strokeFragment = (StrokeFragment)getSupportFragmentManager().findFragmentByTag(strokeFragmentTag);
                            if (strokeFragment != null) {
                                strokeFragment.onSyncStroke(stroke);
                            }
                            break;
                        case CALLBACK_ON_ERASE_STROKE:
                            // Erases the strokes of the page index sent by the engine.
                            eraseStroke((Integer) msg.obj);
                            break;
                        case CALLBACK_ON_CHAT_MESSAGE:
                            com.vallenix.truman.data.Message message = (com.vallenix.truman.data.Message) msg.obj;
                            // Chat messages are dropped until the chat panel has been opened once.
                            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(chatFragmentTag);
                            if (chatFragment != null) {
                                chatFragment.onChatMessage(message);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        live.registerCallback(callback);
        // The ticket carries the value of the session cookie named "sess", or null when no such
        // cookie is stored.
        Ticket ticket = episode.getTicket();
        String cookie = null;
        List<Cookie> cookies = FbCookieStore.getInstance().getCookies();
        for (Cookie storedCookie : cookies) {
            if (storedCookie.getName().equals("sess")) {
                cookie = storedCookie.getValue();
                break;
            }
        }
        ticket.setCookie(cookie);
        // The return value is only logged; room state arrives later through CALLBACK_ON_ROOM_INFO
        // or CALLBACK_ON_ERROR.
        int ret = live.enterRoom(ticket);
        String message;
        if (ret < 0) {
            message = String.format("Enter Room Failed: %d", ret);
            L.d(TAG, message);
        } else {
            message = String.format("Enter Room Successed: %d", ret);
            L.d(TAG, message);
        }
    }

    /**
     * Forwards the erase to the stroke fragment if it exists.
     */
    private void eraseStroke(int pageIndex) {
        StrokeFragment strokeFragment = (StrokeFragment)getSupportFragmentManager().findFragmentByTag(strokeFragmentTag);
        if (strokeFragment != null) {
            strokeFragment.onEraseStroke(pageIndex);
        }
    }

    @Override
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public int getPlayType() {
        // Reports this screen as live playback, in the chat fragment's terms.
        return ChatFragment.PLAY_ONLINE;
    }

    private ChatFragment getChatFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
    }

    /**
     * Asks the chat fragment, if it was ever opened, to redraw from roomInfo after a user or mic
     * change.
     */
    private void renderRoomInfo() {
        ChatFragment chatFragment = getChatFragment();
        if (chatFragment != null) {
            chatFragment.refreshRoomInfo();
        }
    }

    /**
     * Reads the status from roomInfo, so callers run it only after CALLBACK_ON_ROOM_INFO has set
     * roomInfo.
     */
    private void renderMicStatus() {
        L.d(TAG, "micStatus:" + roomInfo.getMyMicStatus());
        chatMicIcon.setImageResource(MIC_STATUS_DRAWABLE_MAP.get(roomInfo.getMyMicStatus()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live;
    }

    /**
     * Shown by resumePlay and by engine error 400; dismissed on room info, on an engine error or
     * when the episode fetch fails.
     */
    public static class EnterRoomDialog extends ProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.progress_enter_room);
        }
    }

    /**
     * Like the other error alerts and the end-of-class alert, it returns null as the negative
     * button label; QuitRoomAlertDialog keeps the base label.
     */
    public static class AuthErrorAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.engine_auth_error);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

    public static class KickedErrorAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.engine_kicked_error);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

    public static class ServerErrorAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.engine_server_error);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

    public static class NetworkErrorAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.engine_network_error);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

    /**
     * Shown only by onBackPressed while the class is running.
     */
    public static class QuitRoomAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.quit_starting_room_alert);
        }
    }

    public static class EndClassAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.live_end_class);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

    /**
     * Moves enterRoom off the main thread; destoryPlay cancels it with interrupt.
     */
    private class LiveTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            enterRoom();
            return null;
        }
    }

}
