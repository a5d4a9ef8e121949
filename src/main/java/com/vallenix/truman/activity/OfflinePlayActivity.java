/*
 * Plays back a downloaded course episode. It loads the episode record from the local database, or
 * from three API calls, and shows a cover. It then opens the keynote PDF, downloading it first if
 * the file is absent, and starts the playback engine. Control moves through a main-thread Handler
 * in a fixed chain: MSG_INITIALIZED leads to loadEpisode, MSG_EPISODE_LOADED to the cover and
 * keynote, and MSG_KEYNOTE_LOADED to InitOfflinePlayTask. That task's engine callbacks deliver
 * room info, keynote pages, strokes, chat and media info. Background tasks and callbacks share
 * fields such as episode, episodeBean, keynotePdf and isPlaying with the UI thread, and onDestroy
 * saves the seek-bar position per user and episode.
 */
package com.vallenix.truman.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.broadcast.BroadcastConfig;
import com.vallenix.android.common.broadcast.intent.DialogButtonClickIntent;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbAlertDialogFragment;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.util.ExceptionUtils;
import com.vallenix.android.common.util.FileUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.pdfrender.MuPDFCore;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.base.VideoActivity;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.api.GetEpisodeMetaApi;
import com.vallenix.truman.api.KeynotesMetaApi;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.KeynoteMeta;
import com.vallenix.truman.data.MediaInfo;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.Stroke;
import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.engine.OfflinePlay;
import com.vallenix.truman.engine.Registry;
import com.vallenix.truman.engine.StorageCallback;
import com.vallenix.truman.exception.NoSdcardException;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.fragment.ChatFragment;
import com.vallenix.truman.fragment.StrokeFragment;
import com.vallenix.truman.fragment.dialog.ProgressDialogFragment;
import com.vallenix.truman.logic.CourseLogic;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.logic.download.episode.HttpDownloader;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.table.PlayState;
import com.vallenix.truman.ui.AudioPlayerView;
import com.vallenix.truman.ui.bar.BackBar;
import com.vallenix.truman.util.TimeUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;

import static com.vallenix.truman.engine.Callback.*;

public class OfflinePlayActivity extends VideoActivity {
    private static final String TAG = "OfflinePlayActivity";
    /**
     * Read from the app config when the activity is constructed, and passed along to fetchEpisode
     * and the keynote display methods.
     */
    private int courseId = AppConfig.getInstance().getCourseSet().getId();
    /**
     * Comes from the "episode_id" extra. It keys the EpisodeBean and PlayState lookups, the API
     * calls, the keynote file path and the stroke and chat fragments.
     */
    private int episodeId;
    @ViewId(R.id.chat_icon)
    private View chatIconView;
    @ViewId(R.id.title_bar)
    private BackBar titleBar;
    @ViewId(R.id.bottom_bar)
    private ViewGroup bottomBar;
    @ViewId(R.id.audio_player)
    private SeekBar progressView;
    @ViewId(R.id.play_button)
    private ImageButton playButton;
    @ViewId(R.id.media_duration)
    private TextView mediaInfoTextView;
    @ViewId(R.id.keynote_container)
    private LinearLayout keynoteContainer;
    @ViewId(R.id.refresh_keynote)
    private LinearLayout refreshKeynoteView;
    @ViewId(R.id.keynote_inner_container)
    private FrameLayout keynoteInnerContainer;
    /**
     * Flipped by each tap on keynoteContainer. It starts false, so both bars are hidden until the
     * first tap.
     */
    private boolean showToolBar = false;

    private AudioPlayerView.AudioPlayerViewDelegate playerViewDelegate;
    @ViewId(R.id.episode_time)
    private TextView episodeTime;
    @ViewId(R.id.episode_title)
    private TextView episodeTitle;
    @ViewId(R.id.teacher_name)
    private TextView teacherName;
    @ViewId(R.id.episode_cover_page)
    private LinearLayout episodeCoverPage;

    /**
     * Both tags are how later code finds the fragments again through findFragmentByTag, so they
     * must stay equal to the tags used when adding them.
     */
    private static final String strokeFragmentTag = "com.vallenix.truman.replay.stroke";
    private static final String chatFragmentTag = "com.vallenix.truman.replay.chat";

    /**
     * Message codes handled by the Handler built in initHandler. Their values only need to differ
     * from each other within that handler.
     */
    private static final int MSG_INITIALIZED = 1;
    private static final int MSG_ROOM_ENTER = 2;
    private static final int MSG_ROOM_QUIT = 3;
    private static final int MSG_EPISODE_LOADED = 4;
    private static final int MSG_KEYNOTE_LOADED = 5;

    private Handler mHandler;
    private InitOfflinePlayTask initOfflinePlayTask = null;
    private FetchEpisodeTask fetchEpisodeTask = null;
    private FetchKeynoteTask fetchKeynoteTask = null;
    private OfflinePlay offlinePlay = null;
    private Registry contextRegistry = null;

    /**
     * Opened at most once by initPdfReader. Null means no keynote is open, which initKeynote and
     * FetchKeynoteTask.onPostExecute both test. onDestroy releases it.
     */
    private MuPDFCore keynotePdf = null;
    private MuPDFCore.Cookie pdfCookie = null;
    /**
     * Created once, at the scaled size of the first page drawn, and reused as the target for every
     * later page.
     */
    private Bitmap keynoteBitmap = null;

    @ViewId(R.id.keynote_view)
    private ImageView keynoteView;


    /**
     * Holds the keynote id, page count and current page. initKeynote or CALLBACK_ON_KEYNOTE_INFO
     * sets it, and CALLBACK_ON_PAGE_TO updates its page.
     */
    private KeynoteInfo keynoteInfo;
    /**
     * Null until CALLBACK_ON_ROOM_INFO arrives. Until then toggleChatFragment does nothing.
     */
    private RoomInfo roomInfo;
    private Episode episode;
    private EpisodeMeta episodeMeta;
    private EpisodeBean episodeBean;
    /**
     * Either 1 or 0.5, set by initPdfScaleRate and multiplied into each page size before drawing.
     */
    private float pdfScaleRate = 1.0f;

    //state
    private boolean isPlaying = false;
    /**
     * True only after the user paused with the play button, so onPhoneIdle does not resume a pause
     * the user chose.
     */
    private boolean userPause = false;
    /**
     * Set first thing in onDestroy. Both message handlers test it and drop anything that arrives
     * later.
     */
    private boolean destory = false;
    private int durationInSeconds; //视频的时间总量
    /**
     * Non-null while a progress timer is scheduled. startSyncProgressTimer and
     * stopSyncProgressTimer replace it and clear it.
     */
    private Timer syncProgressTimer;

    /*
     * 如果正在播放
     * 则启动计时器每过一秒读取播放位置并刷新UI
     */
    private void startSyncProgressTimer() {
        // Cancels any earlier timer first, so at most one Timer thread polls the engine at a time.
        stopSyncProgressTimer();
        syncProgressTimer = new Timer();
        // The first run is scheduled at the current time, and the runs repeat every 1000 ms at a
        // fixed rate on the Timer's own thread.
        syncProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // While paused, each tick does nothing, but the timer keeps running until it is
                // stopped.
                if (isPlaying) {
                    final int playProgress = offlinePlay.getPlayProgress();
                    // Values outside 0..durationInSeconds are dropped. For example, with
                    // durationInSeconds still 0 before media info, only a reading of 0 is shown.
                    if (0 <= playProgress && playProgress <= durationInSeconds) {
                        // The progress is read on the timer thread, but views may only be changed
                        // on the UI thread.
                        OfflinePlayActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressView.setProgress(playProgress);
                                String progress = TimeUtils.formatDurationInSeconds(playProgress);
                                String durationTime = TimeUtils.formatDurationInSeconds(durationInSeconds);
                                mediaInfoTextView.setText(progress + " / " + durationTime);
                            }
                        });
                    }
                }

            }
        }, new Date(), 1000);
    }

    /**
     * Does nothing when no timer exists, so seekTo and onDestroy can call it whether or not a
     * timer is running.
     */
    private void stopSyncProgressTimer() {
        if (syncProgressTimer != null) {
            syncProgressTimer.cancel();
            syncProgressTimer = null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readIntent comes before everything else, so episodeId is set before the stroke fragment
        // and the handler chain use it.
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");
        readIntent();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Adds the fullscreen flag to the window's existing flags rather than replacing them.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        // The cover is visible and the keynote hidden until a page has been drawn.
        showCover();
        toggleBarVisibility(showToolBar);
        keynoteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolBar = !showToolBar;
                toggleBarVisibility(showToolBar);
            }
        });

        // Only the release of a drag seeks. onProgressChanged just logs, so the timer's
        // setProgress calls never trigger a seek.
        progressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                L.d(TAG, "onProgressChanged");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                L.d(TAG, "onStopTrackingTouch");
                // The seek bar's max is durationInSeconds, so its progress is a position in
                // seconds.
                seekTo(seekBar.getProgress(), true);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added now so that the room, keynote and engine callbacks can later find
        // it by tag and feed it keynote info, strokes and erasures.
        StrokeFragment strokeFragment = StrokeFragment.newInstance(episodeId, -1, -1, -1L);
        fm.beginTransaction().add(R.id.stroke_container, strokeFragment, strokeFragmentTag).commit();
        
        // The scale must be known before the first keynote page is drawn, because the bitmap's
        // size is fixed on that first draw.
        initPdfScaleRate();
        // The handler must exist before initPlayEngine posts MSG_INITIALIZED to it.
        initHandler();
        initPlayEngine();

        // The progress dialog stays up until media info arrives or an error replaces it.
        // Cancelling it closes the activity.
        mContextDelegate.showDialog(EnterRoomDialog.class);
        
    }

    private void initHandler() {
        // Created on the thread running onCreate, so every MSG_* message is handled on the UI
        // thread, one after another.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false after destruction drops the message, so no loading step runs on
                // a finished activity.
                if (destory) {
                    return false;
                }
                switch (msg.what) {
                // Each case starts the next step. Episode data leads to the cover and the keynote,
                // and the keynote leads to media initialisation.
                case MSG_INITIALIZED:
                    L.d(TAG, "MSG_INITIALIZED");
                    loadEpisode();
                    break;
                case MSG_EPISODE_LOADED:
                    L.d(TAG, "MSG_EPISODE_LOADED");
                    renderCover();
                    loadKeynote();
                    break;
                case MSG_KEYNOTE_LOADED:
                    L.d(TAG, "MSG_KEYNOTE_LOADED");
                    initMedia();
                    break;
                case MSG_ROOM_ENTER:
                    // Reads the saved position for this user and episode and seeks there. It stays
                    // "0", with no seek, when no row exists, the query fails, or no user is logged
                    // in.
                    String progress = "0";
                    RuntimeExceptionDao<PlayState, Integer> dao = DbHelper.createDao(PlayState.class);
                    try {
                        PlayState playState = dao.queryBuilder().where().eq("uid", UserLogic.getInstance().getUserId()).and()
                                .eq("episodeId", episodeId).queryForFirst();
                        if (playState != null) {
                            progress = playState.getProgress() + "";
                            seekTo(playState.getProgress(), true);
                        }
                        L.d(TAG, "progress: " + progress);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (NotLoginException e) {
                        e.printStackTrace();
                    }
                    
                    break;
                default:
                    break;
                }
                return true;
            }
        });
    }
    /**
     * The Registry is created only once per activity. Posting MSG_INITIALIZED, rather than calling
     * loadEpisode directly, makes the episode load run after onCreate has returned.
     */
    private void initPlayEngine() {
        if (contextRegistry == null) {
            contextRegistry = new Registry();
            contextRegistry.registerOfflinePlay(this);
        }
        offlinePlay = new OfflinePlay();
        mHandler.sendEmptyMessage(MSG_INITIALIZED);
    }

    protected void readIntent() {
        // A missing extra yields -1, and any value of zero or below makes the activity finish.
        // finish() only schedules closing, and onCreate goes on after readIntent returns.
        episodeId = getIntent().getIntExtra("episode_id", -1);
        if (episodeId <= 0) {
            // error, exit
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on only while the activity is visible, and onStop clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        // The flag is set before anything is released, so any callback or handler message still
        // queued is ignored.
        destory = true;
        isPlaying = false;
        // The position is saved only when an engine was created. It is read from the seek bar, so
        // it is stored in seconds.
        if (offlinePlay != null) {
            int progress = progressView.getProgress();
            int currUid = 0;
            // The row is keyed by uid and episodeId. When no user is logged in, NotLoginException
            // skips the save entirely.
            RuntimeExceptionDao<PlayState, Integer> dao = DbHelper.createDao(PlayState.class);
            try {
                currUid = UserLogic.getInstance().getUserId();
                PlayState playState = dao.queryBuilder().where().eq("uid", currUid).and().eq("episodeId", episodeId)
                        .queryForFirst();
                if (playState != null) {
                    playState.setProgress(progress);
                } else {
                    playState = new PlayState(currUid, episodeId, progress);
                }
                // Inserts the new PlayState or updates the row that was found, so each user and
                // episode keeps one saved position.
                dao.createOrUpdate(playState);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NotLoginException e) {
                e.printStackTrace();
            }
            
        }
        
        // cancel(true) also interrupts the worker threads. FetchKeynoteTask's onCancelled then
        // stops its downloader.
        if (fetchEpisodeTask != null) {
            fetchEpisodeTask.cancel(true);
        }
        if (fetchKeynoteTask != null) {
            fetchKeynoteTask.cancel(true);
        }
        // Only the init task is checked for an earlier cancel, and its field is cleared
        // afterwards.
        if (initOfflinePlayTask != null) {
            if (!initOfflinePlayTask.isCancelled()) {
                initOfflinePlayTask.cancel(true);
            }
            initOfflinePlayTask = null;
        }

        //free
        stopSyncProgressTimer();
        // The media is closed before the engine is disposed. Nulling the field makes any later
        // resumePlay or pausePlay skip the engine.
        if (offlinePlay != null) {
            offlinePlay.closeMedia();
            offlinePlay.dispose();
            offlinePlay = null;
        }

        if (contextRegistry != null) {
            contextRegistry.unRegisterOfflinePlay();
        }
        // Releases the native PDF document if one was opened.
        if (keynotePdf != null) {
            keynotePdf.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPhoneIdle() {
        // A call interruption resumes playback afterwards unless the user had paused it.
        if (!userPause) {
            resumePlay();
        }
    }

    @Override
    protected void onPhoneBusy() {
        // userPause is left unchanged here, so onPhoneIdle can resume the playback the call
        // interrupted.
        pausePlay();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_replay;
    }

    @Override
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public int getPlayType() {
        return ChatFragment.PLAY_OFFLINE;
    }

    /**
     * Does nothing if already playing. The flag and the button state change even when no engine
     * exists yet.
     */
    public void resumePlay() {
        if (!isPlaying) {
            isPlaying = true;
            playButton.setSelected(true);
            if (offlinePlay != null) {
                offlinePlay.play();
            }
        }
    }

    /**
     * Does nothing if already paused, which mirrors resumePlay.
     */
    public void pausePlay() {
        if (isPlaying) {
            isPlaying = false;
            playButton.setSelected(false);
            if (offlinePlay != null) {
                offlinePlay.pause();
            }
        }
    }

    @Override
    public BroadcastConfig onCreateBroadcastConfig() {
        // Subscribes to dialog button clicks, so each error alert below can close the activity.
        return super.onCreateBroadcastConfig().addConfig("DIALOG_BUTTON_CLICKED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // A button click on any of the four error alerts finishes the activity. Other actions go
        // to the parent class.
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
            }

        } else {
            super.onBroadcast(intent);
        }
    }
    /**
     * Shown for engine errors 401, 403 and 405. Its button click reaches onBroadcast, which
     * finishes the activity.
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

    /**
     * A progress dialog shown from onCreate until media info or an error dismisses it. Engine
     * error 400 shows it again.
     */
    public static class EnterRoomDialog extends ProgressDialogFragment {

        @Override
        protected String getMessage() {
            return getString(R.string.progress_enter_room);
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            getActivity().finish();
        }
    }

    /**
     * Shown for engine error 409. Its button click finishes the activity.
     */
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

    /**
     * Shown for engine error 505, and for an ApiException whose HTTP status code is zero or more.
     */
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

    /**
     * Shown for engine error 402, and for an ApiException whose HTTP status code is negative.
     */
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
     * GONE, rather than INVISIBLE, gives the bars' space back to the keynote area while they are
     * hidden.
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
     * A database query on the UI thread. A stored bean that has keynote meta is used directly, and
     * anything less triggers a network fetch.
     */
    private void loadEpisode() {
        RuntimeExceptionDao<EpisodeBean, Integer> beanDao = DbHelper.createDao(EpisodeBean.class);
        episodeBean = beanDao.queryForId(episodeId);
        if (episodeBean == null || episodeBean.getKeynoteMetaInfo() == null) {
            // On success the fetch posts MSG_EPISODE_LOADED itself, so both branches continue the
            // same chain.
            fetchEpisode(courseId, episodeId);
        } else {
            episode = episodeBean.getEpisodeDetailObj();
            mHandler.sendEmptyMessage(MSG_EPISODE_LOADED);
        }
    }

    private void fetchEpisode(int courseId, int episodeId) {
        L.d(TAG, "fetchEpisode");
        // A non-null fetchEpisodeTask means a fetch is running, so a repeat call does nothing. The
        // task clears the field when it posts success.
        if (fetchEpisodeTask == null) {
            fetchEpisodeTask = new FetchEpisodeTask();
            fetchEpisodeTask.execute(episodeId);
        }
    }

    private void renderCover() {
        // Needs episode and its teacher to be non-null. Both branches of loadEpisode set episode
        // before MSG_EPISODE_LOADED is posted.
        titleBar.setTitle(episode.getTitle());
        long startTime = episode.getStartTime();
        showCover();
        episodeTitle.setText(episode.getTitle());
        teacherName.setText(episode.getTeacher().getName());
        // Formats the period from the start time to the end time, taken from the same episode.
        String formatedStarttime = TimeUtils.formatPeriod(startTime, episode.getEndTime());
        episodeTime.setText(formatedStarttime);
    }
    private void initMedia() {
        //load media
        if (initOfflinePlayTask == null) {
            initOfflinePlayTask = new InitOfflinePlayTask();
            initOfflinePlayTask.execute();
        }
    }

    public void refreshKeynote(View v) {
        // Uses keynoteInfo, which initKeynote or the keynote-info callback sets. Without it the
        // keynote failed to load, and loading starts over.
        if (keynoteInfo == null) {
            loadKeynote();
        } else {
            loadKeynote(courseId, keynoteInfo.getId(), keynoteInfo.getCurrentPageIndex());
        }
    }

    /**
     * userPause records the user's explicit choice, which onPhoneIdle respects.
     */
    public void playButtonClicked(View v) {
        if (isPlaying) {
            userPause = true;
            pausePlay();
        } else {
            userPause = false;
            resumePlay();
        }
    }

    public void toggleChatFragment(View v) {
        // Before room info arrives nothing happens, and the view's selected state is left as it
        // was.
        if (roomInfo == null) {
            return;
        }
        // The view's selected state flips on every call that gets past the roomInfo check,
        // tracking show and hide.
        v.setSelected(!v.isSelected());
        FragmentManager fm = getSupportFragmentManager();
        ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
        // The first call creates and adds the fragment using roomInfo. Later calls toggle between
        // hide and show.
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance(roomInfo.getTeacherCount(), roomInfo.getStudentCount(), episodeId,
                    roomInfo.getLatestMessageId());
            fm.beginTransaction().add(R.id.chat_container, chatFragment, chatFragmentTag).commit();
        } else if (chatFragment.isVisible()) {
            fm.beginTransaction().hide(chatFragment).commit();
        } else {
            fm.beginTransaction().show(chatFragment).commit();
        }
    }

    /**
     * Runs the episode, meta and keynote-meta API calls in sequence on a worker thread. It writes
     * the results into the activity's episode and episodeBean fields.
     */
    private class FetchEpisodeTask extends AsyncTask<Integer, Integer, Void> {
        private boolean stop = false;

        @Override
        protected Void doInBackground(Integer... params) {
            GetEpisodeApi episodeApi = null;
            GetEpisodeMetaApi episodeMetaApi = null;
            KeynotesMetaApi keynotesMetaApi = null;
            
            try {
                episodeApi = new GetEpisodeApi(CourseLogic.COURSE_GWY, episodeId);
                // Each API call runs synchronously against the activity that TrumanRuntime reports
                // as current.
                episode = episodeApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
                // Meta and keynote are requested only for status 3. For any other status or a null
                // episode nothing is posted and the cover stays up. An API error shows an alert.
                if (episode != null && 3 == episode.getStatus()) {
                    episodeMetaApi = new GetEpisodeMetaApi(episodeId);
                    // This local variable shadows the episodeMeta field, which keeps its old
                    // value.
                    EpisodeMeta episodeMeta = episodeMetaApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
                    if (episodeMeta != null) {
                        keynotesMetaApi = new KeynotesMetaApi(episodeId);
                        KeynoteMeta keynoteMeta = keynotesMetaApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity()); 
                        // The bean assembled here supplies the keynote meta that FetchKeynoteTask
                        // and initKeynote read, and the episode detail that the storage callback
                        // receives.
                        episodeBean = new EpisodeBean();
                        episodeBean.setEpisodeId(episodeId);
                        episodeBean.setStatus(EpisodeBean.STATUS_START);
                        episodeBean.setCtime(new Date());
                        episodeBean.setDetail(episode);
                        episodeBean.setMeta(episodeMeta);
                        episodeBean.setKeynoteMetaInfo(keynoteMeta);
                        // After a cancel, no message is posted and fetchEpisodeTask is not
                        // cleared.
                        if (!stop) {
                            fetchEpisodeTask = null;
                            mHandler.sendEmptyMessage(MSG_EPISODE_LOADED);
                        }
                    }
                }
            } catch (final ApiException e) {
                e.printStackTrace();
                // The failure replaces the enter-room dialog; the alert's button closes the screen.
                OfflinePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContextDelegate.dismissDialog(EnterRoomDialog.class);
                        // For example, a status of -1 selects the network alert, and a status of
                        // 500 selects the server alert.
                        mContextDelegate.showDialog(ExceptionUtils.getHttpStatusCode(e) < 0
                                ? NetworkErrorAlertDialog.class : ServerErrorAlertDialog.class);
                    }
                });
            } catch (RequestAbortedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stop = true;
        }
    }

    /**
     * Uses the local PDF when the file exists and downloads it otherwise. Without an SD card
     * neither happens, and the cover and dialog remain.
     */
    private void loadKeynote() {
        L.d(TAG, "loadKeynote");
        try {
            String keynotePdfFilePath = EpisodeChunkManager.getKeynotePath(episodeId);
            File file = new File(keynotePdfFilePath);
            if (file.exists()) {
                initKeynote();
            } else {
                fetchKeynote();
            }

        } catch (NoSdcardException e) {
            e.printStackTrace();
        }
    }

    private void initKeynote() {
        initPdfReader();
        // A keynote file that is missing or cannot be opened leaves keynotePdf null. Then the
        // retry panel replaces the enter-room dialog, and the media waits for the keynote.
        if (keynotePdf == null) {
            mContextDelegate.dismissDialog(EnterRoomDialog.class);
            showKeynoteLoadFail();
            return;
        }
        // The keynote id comes from the bean and the page count from the PDF. Showing starts at
        // page 0.
        int keynoteId = episodeBean.getKeynoteMetaInfo().getId();
        keynoteInfo = new KeynoteInfo(keynoteId, keynotePdf.countPages(), 0);
        showKeynote(courseId, keynoteId, 0);
        // Only a successfully opened keynote moves the chain on to media initialisation.
        mHandler.sendEmptyMessage(MSG_KEYNOTE_LOADED);
    }

    /**
     * Opens the document only when none is open yet. Any exception is logged and caught, and the
     * caller then tests keynotePdf.
     */
    private void initPdfReader() {
        if (keynotePdf == null) {
            try {
                String keynotePdfFilePath = EpisodeChunkManager.getKeynotePath(episodeId);
                keynotePdf = new MuPDFCore(this, keynotePdfFilePath);
                keynotePdf.countPages();
                // The Cookie is an inner object of this document and is passed to every drawPage
                // call.
                pdfCookie = keynotePdf.new Cookie();
            } catch (NoSdcardException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       
    }

    /**
     * Requires keynotePdf to be open. The page size is scaled before drawing. For example, a page
     * of 800 by 600 at rate 0.5 gives a 400 by 300 bitmap.
     */
    private void showKeynote(int courseId, int keynoteId, int pageIndex) {
        PointF point = keynotePdf.getPageSize(pageIndex);
        int pdfW = (int) point.x;
        int pdfH = (int) point.y;
        int width = (int) (pdfW * pdfScaleRate);
        int height = (int) (pdfH * pdfScaleRate);
        L.d(TAG, String.format("w:%d h:%d", width, height));
        // The bitmap is made only for the first page drawn. Later pages are drawn at their own
        // scaled size into that same bitmap.
        if (keynoteBitmap == null) {
            keynoteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        L.i(TAG, "loadKeynote pageIndex: " + pageIndex);
        // Draws the whole page from origin 0,0, with the patch size equal to the full page size.
        keynotePdf.drawPage(keynoteBitmap, pageIndex, width, height,
                0, 0, width, height, pdfCookie);
        if (keynoteBitmap != null) {
            // Switches the panel from the cover or the retry view to the keynote before setting
            // the image.
            showKeynote();
            keynoteView.setImageBitmap(keynoteBitmap);
        } else {
            L.e(TAG, String.format("Empty keynote %d page %d", keynoteId, pageIndex));
        }
    }

    @SuppressLint("NewApi")
    private void initPdfScaleRate() {
        // The default is full size. Each branch below can only lower it to half.
        pdfScaleRate = 1;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Devices older than Jelly Bean always draw at half scale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            pdfScaleRate = 0.5f;
        } else {
            try {
                // totalMem is read by reflection. If the field is missing or not accessible, the
                // rate stays at 1.
                long totalMem = mi.getClass().getField("totalMem").getLong(mi);
                // 1.5 GB
                long lowMemThreshold = 1536L * 1024 * 1024;
                // For example, 1 GB of total memory is below the 1536 MiB threshold and gives 0.5,
                // while 2 GB keeps 1.
                if (totalMem < lowMemThreshold) {
                    pdfScaleRate = 0.5f;
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Draws the page and then tells the stroke fragment the keynote, page and latest stroke id.
     * This reads roomInfo whenever the stroke fragment exists.
     */
    private void loadKeynote(int courseId, int keynoteId, int pageIndex) {
        showKeynote(courseId, keynoteId, pageIndex);
        FragmentManager fm = getSupportFragmentManager();
        StrokeFragment strokeFragment = (StrokeFragment) fm.findFragmentByTag(strokeFragmentTag);
        if (strokeFragment != null) {
            strokeFragment.onKeynoteInfo(keynoteId, pageIndex, roomInfo.getLatestStrokeId());
        }
    }

    private void fetchKeynote() throws NoSdcardException {
        // At most one download runs at a time. The task clears the field when it ends.
        if (fetchKeynoteTask == null) {
            fetchKeynoteTask = new FetchKeynoteTask();
            fetchKeynoteTask.execute(episodeId);
        }
    }

    /**
     * Each of these three methods shows exactly one of the cover, the keynote and the retry panel,
     * and hides the other two.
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

    //=============FetchKeynoteTask=================
    private class FetchKeynoteTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Kept in a field so that onCancelled can stop a download that is still running.
         */
        private HttpDownloader downloader = null;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                String dirPath = EpisodeChunkManager.getEpisodePath(episodeId);
                // The episode directory must exist before the downloader writes the keynote file
                // into it.
                FileUtils.mkdirIfNeed(new File(dirPath));
                KeynoteMeta keynoteMeta = episodeBean.getKeynoteMetaInfo();
                int id = keynoteMeta.getId();
                String keynotePath = EpisodeChunkManager.getKeynotePath(episodeId);
                // The keynote URL is built from the keynote id taken from episodeBean's meta, and
                // the file is written to the same path loadKeynote checks.
                downloader = new HttpDownloader(CourseUrl.keynoteUrl(CourseLogic.COURSE_GWY, id), keynotePath);
                int result = downloader.download();
                // 1 means the download succeeded
                if (result == HttpDownloader.SUCCESS) {
                    // initKeynote touches views and the handler, so it must run on the UI thread.
                    OfflinePlayActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initKeynote();
                        }
                    });
                }

                // Reached only when no exception was thrown, whether or not the download
                // succeeded.
                fetchKeynoteTask = null;
            } catch (NoSdcardException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // After a download that failed or threw, nothing above posted initKeynote or cleared
            // the field. The field is cleared so that a retry can fetch again, and while no
            // keynote is open initKeynote runs here and shows the retry panel.
            fetchKeynoteTask = null;
            // On success the runnable above was queued before this callback, so keynotePdf is
            // already open when the file is valid, and initKeynote does not run twice.
            if (keynotePdf == null) {
                initKeynote();
            }
        }

        @Override
        protected void onCancelled() {
            // Stops the blocking download so the worker thread can finish. Nulling the field makes
            // a second cancel do nothing.
            if (downloader != null) {
                downloader.stop();
                downloader = null;
            }
            super.onCancelled();
        }

    }
    //=============InitOfflinePlayTask=================

    private class InitOfflinePlayTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Engine initialisation and opening the media both run off the UI thread.
            initOfflinePlay();
            return null;
        }
        /**
         * Initialises the engine, registers both callbacks, attaches the session cookie to the
         * episode's ticket and opens the media. The callbacks are registered before openMedia is
         * called.
         */
        private void initOfflinePlay() {
            offlinePlay.init();
            // The handler is bound to the main looper, so every engine callback below runs on the
            // UI thread, even though it is created on the worker thread.
            com.vallenix.truman.engine.Callback cb = new com.vallenix.truman.engine.Callback(new Handler(
                    Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    L.d(TAG, "callback: " + msg.what);
                    // Engine events that arrive after onDestroy are ignored.
                    if (destory) {
                        return;
                    }
                    if (msg.what == CALLBACK_ON_CONNECTED) {
                        Log.d(TAG, "CALLBACK_ON_CONNECTED");
                    } else if (msg.what == CALLBACK_ON_ROOM_INFO) {
                        Log.d(TAG, "CALLBACK_ON_ROOM_INFO");
                        roomInfo = (RoomInfo) msg.obj;
                        if (roomInfo != null) {
                            // The teacher name comes from the loaded episode and is copied into
                            // the room info.
                            roomInfo.setTeacherName(episode.getTeacher().getName());
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
                        // Only a visible chat fragment is updated. A hidden one keeps its old room
                        // info until a later update.
                        if (chatFragment != null && chatFragment.isVisible()) {
                            chatFragment.onRoomInfo(roomInfo);
                        }
                    } else if (msg.what == CALLBACK_ON_KEYNOTE_INFO) {
                        // The engine's keynote info replaces the one initKeynote built, and its
                        // current page is drawn.
                        keynoteInfo = (KeynoteInfo) msg.obj;
                        Log.d(TAG, "CALLBACK_ON_KEYNOTE_INFO keynoteId:" + keynoteInfo.getId());
                        loadKeynote(courseId, keynoteInfo.getId(), keynoteInfo.getCurrentPageIndex());
                    } else if (msg.what == CALLBACK_ON_PAGE_TO) {
                        Integer pageTo = (Integer) msg.obj;
                        Log.d(TAG, "CALLBACK_ON_PAGE_TO pageTo:" + pageTo);
                        // This needs keynoteInfo to be set, either by initKeynote or by an earlier
                        // keynote-info callback.
                        keynoteInfo.setCurrentPageIndex(pageTo);
                        loadKeynote(courseId, keynoteInfo.getId(), pageTo);
                    } else if (msg.what == CALLBACK_ON_ERROR) {
                        Integer err = (Integer) msg.obj;
                        Log.d(TAG, "CALLBACK_ON_ERROR error:" + err);
                        // Every error dismisses the enter-room dialog. A code not listed below
                        // shows nothing else.
                        mContextDelegate.dismissDialog(EnterRoomDialog.class);
                        if (err == 401 || err == 403
                                || err == 405) {
                            mContextDelegate.showDialog(AuthErrorAlertDialog.class);
                        } else if (err == 402) {
                            mContextDelegate.showDialog(NetworkErrorAlertDialog.class);
                        } else if (err == 505) {
                            mContextDelegate.showDialog(ServerErrorAlertDialog.class);
                        } else if (err == 409) {
                            mContextDelegate.showDialog(KickedErrorAlertDialog.class);
                        } else if (err == 400) {
                            mContextDelegate.showDialog(EnterRoomDialog.class);
                        }
                    } else if (msg.what == CALLBACK_ON_SYNC_STROKE) {
                        Stroke stroke = (Stroke) msg.obj;
                        Log.d(TAG, "CALLBACK_ON_SYNC_STROKE");
                        FragmentManager fm = getSupportFragmentManager();
                        StrokeFragment strokeFragment = (StrokeFragment) fm.findFragmentByTag(strokeFragmentTag);
                        if (strokeFragment != null) {
                            strokeFragment.onSyncStroke(stroke);
                        }
                    } else if (msg.what == CALLBACK_ON_ERASE_STROKE) {
                        int pageIndex = (Integer) msg.obj;
                        Log.d(TAG, "CALLBACK_ON_ERASE_STROKE pageIndex:" + pageIndex);
                        FragmentManager fm = getSupportFragmentManager();
                        StrokeFragment strokeFragment = (StrokeFragment) fm.findFragmentByTag(strokeFragmentTag);
                        if (strokeFragment != null) {
                            strokeFragment.onEraseStroke(pageIndex);
                        }
                    } else if (msg.what == CALLBACK_ON_SYNC_MEDIA) {
                        Log.d(TAG, "CALLBACK_ON_SYNC_MEDIA");
                        // The timer starts only when playing. resumePlay in the media-info branch
                        // sets isPlaying.
                        if (isPlaying) {
                            startSyncProgressTimer();
                        }
                    } else if (msg.what == CALLBACK_ON_MEDIA_INFO) {
                        Log.d(TAG, "CALLBACK_ON_MEDIA_INFO");
                        MediaInfo mediaInfo = (MediaInfo) msg.obj;
                        // The duration and the seek-bar max are set before playback starts, so the
                        // timer's range check has a real bound.
                        OfflinePlayActivity.this.initProgressView(mediaInfo);
                        resumePlay();
                        mContextDelegate.dismissDialog(EnterRoomDialog.class);
                        // The saved position is restored 500 ms later through MSG_ROOM_ENTER, not
                        // right away.
                        mHandler.sendEmptyMessageDelayed(MSG_ROOM_ENTER, 500);
                    } else if (msg.what == CALLBACK_ON_CHAT_MESSAGE) {
                        Log.d(TAG, "CALLBACK_ON_CHAT_MESSAGE");
                        com.vallenix.truman.data.Message chatMessage = (com.vallenix.truman.data.Message) msg.obj;
                        FragmentManager fm = getSupportFragmentManager();
                        ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
                        // Chat messages go to the fragment whenever it exists, even while it is
                        // hidden.
                        if (chatFragment != null) {
                            chatFragment.onChatMessage(chatMessage);
                        }
                    } 

                }
            });
            offlinePlay.registerCallback(cb);
            // The storage callback is given the same episodeBean that loadEpisode or
            // FetchEpisodeTask set.
            offlinePlay.registerStorageCallback(new StorageCallback(episodeBean));
            Ticket ticket = episode.getTicket();
            String sessIdValue = null;
            // Takes the value of the first cookie named "sess". If there is none, the ticket's
            // cookie is set to null.
            List<Cookie> cookies = FbCookieStore.getInstance().getCookies();
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("sess")) {
                    sessIdValue = cookie.getValue();
                    break;
                }
            }
            ticket.setCookie(sessIdValue);
            int result = offlinePlay.openMedia(ticket);
            String msg;
            // A negative result is only logged. The enter-room dialog stays until an error
            // callback arrives or the user cancels.
            if (result < 0) {
                msg = String.format("Open Media Failed: %d", result);
                Log.e(TAG, msg);
            } else {
                msg = String.format("Open Media Successed: %d", result);
                Log.d(TAG, msg);
            }
        }

    }

    private void initProgressView(MediaInfo mediaInfo) {
        // Converts milliseconds to whole seconds, truncating. For example, 3725400 ms gives 3725.
        // The seek bar then counts in seconds.
        durationInSeconds = (int) (mediaInfo.getDuration() / 1000);
        String duration = TimeUtils.formatDurationInSeconds(durationInSeconds);
        mediaInfoTextView.setText("00:00" + " / " + duration);
        progressView.setMax(durationInSeconds);
    }

    /**
     * Turns a position in seconds into a fraction of the seek-bar max, takes 0.0001 off, and
     * scales it back by durationInSeconds. For example, max 3600 and progress 1800 give 0.5, then
     * 0.4999, then 1799. When definitely is false, nothing is sent to the engine.
     */
    public void seekTo(int progress, boolean definitely) {
        // The timer is stopped here and not restarted. CALLBACK_ON_SYNC_MEDIA starts it again
        // while playing.
        stopSyncProgressTimer();
        float percent = ((float) (progress * 1.0 / progressView.getMax()));
        // A fraction of 0.0001 or less becomes 0, so a seek to the start never goes negative.
        if (percent > 0.0001f) {
            percent -= 0.0001f;
        } else {
            percent = 0;
        }
        L.d(TAG, String.format("seekTo: progress:%s, percent:%s", progress, percent));
        int currentPosition = (int) (durationInSeconds * percent);
        if (definitely) {
            offlinePlay.seek(currentPosition);
            FragmentManager fm = getSupportFragmentManager();
            // The chat fragment is told about the seek after the engine has been asked to seek.
            ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(chatFragmentTag);
            if (chatFragment != null) {
                chatFragment.onSeekTo();
            }
        }
    }
}
