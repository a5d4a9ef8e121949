/*
 * Runs the chat panel of a class video screen: a capped list of chat messages, the teacher's name
 * colored by online status, the user currently on the mic with an expandable queue, and the online
 * user count. Creation arguments carry counts, a room id and a starting message id, while room
 * info and play type come from the hosting VideoActivity. History is loaded through loader 1 once
 * the views are inflated, and live messages arrive through onChatMessage. Both paths merge into
 * one lock-guarded list, and the adapter only ever receives copies of it. The render methods do
 * nothing until the inflated flag is set, and they are driven by the host's callbacks and by a
 * user-info observer that is registered from onStart to onStop.
 */
package com.vallenix.truman.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.delegate.context.FbContextDelegate;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.loader.FbLoaderCallback;
import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.VideoActivity;
import com.vallenix.truman.api.GetMessageListApi;
import com.vallenix.truman.data.Message;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.UserInfo;
import com.vallenix.truman.logic.IUserInfoObserver;
import com.vallenix.truman.logic.UserInfoLogic;
import com.vallenix.truman.ui.adapter.MessageItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatFragment extends BaseFragment {

    /**
     * Play types are compared with the host activity's play type; only PLAY_ONLINE keeps the mic
     * area and its divider visible.
     */
    public static final int PLAY_ONLINE = 1;
    public static final int PLAY_REPLAY = 2;
    public static final int PLAY_OFFLINE = 3;
    /**
     * Upper bound on ids shown in the expanded mic queue, counting the current mic user.
     */
    public static final int MIC_QUEUE_MAX_SHOW = 3;

    private static final String TAG = "ChatFragment";

    /**
     * Chat list; it is scrolled to the last row after a history load and to the incoming message
     * in onChatMessage.
     */
    @ViewId(R.id.message_list)
    protected ListView listView;

    @ViewId(R.id.chat_teacher_area)
    private View teacherArea;
    @ViewId(R.id.chat_teacher_name)
    private TextView teacherNameView;

    @ViewId(R.id.chat_mic_area)
    private View micArea;

    @ViewId(R.id.chat_mic_area)
    private View chatCountArea;

    @ViewId(R.id.chat_mic_divider)
    private View micDivider;

    @ViewId(R.id.chat_mic_user_name)
    private TextView micUserNameView;

    @ViewId(R.id.chat_mic_queue_arrow)
    private TextView micQueueArrowView;

    @ViewId(R.id.chat_mic_queue)
    private ListView micQueueListView;

    @ViewId(R.id.chat_online_user_count)
    private TextView onlineUserNumView;

    private InnerAdapter adapter;
    /**
     * Set from the host in onCreate and replaced by onRoomInfo; every render method reads it, so
     * it must be non-null before they run.
     */
    private RoomInfo roomInfo;
    private int playType;
    /**
     * Read from the app config once, when the fragment object is constructed.
     */
    private int courseId = AppConfig.getInstance().getCourseSet().getId();
    /**
     * A separate lock object is needed because mergeMessages reassigns the messages field when it
     * trims the list.
     */
    private Object messagesLock = new Object();
    private MicQueueAdapter micQueueAdapter;

    /**
     * Flipped by toggleMicQueue; while it is false, renderMicQueueList returns without building
     * the list.
     */
    private boolean isMicQueueShow = false;

    /**
     * Set in afterViewsInflate; render calls that arrive before the views exist are silently
     * skipped.
     */
    private boolean inflated = false;

    private static final String ARG_STUDENT_COUNT = "studentCount";
    private static final String ARG_TEACHER_COUNT = "teacherCount";
    private static final String ARG_ROOM_ID = "roomId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private int teacherCount;
    private int studentCount;
    private int roomdId;
    /**
     * Passed to the history API as the starting point, and overwritten by onRoomInfo with the
     * room's latest message id.
     */
    private long messageId;

    /**
     * Ordered oldest to newest and holding at most MAX_MESSAGE_COUNT entries; it is created in
     * afterViewsInflate.
     */
    private ArrayList<Message> messages;
    private static final int MAX_MESSAGE_COUNT = 20;

    /**
     * Mic names are looked up in UserInfoLogic, so a user-info update redraws both the teacher and
     * mic areas.
     */
    private IUserInfoObserver userInfoObserver = new IUserInfoObserver() {
        @Override
        public void onUserInfoUpdated(List<UserInfo> userInfos) {
            L.d(TAG, "onUserInfoUpdated");
            renderTeacherArea();
            renderMicQueueArea();
        }
    };

    public ChatFragment(){
        L.d(TAG, "ChatFragment");
    }

    public static ChatFragment newInstance(int teacherCount, int studentCount, int roomId, long messageId) {
        L.d(TAG, "newInstance");
        ChatFragment f = new ChatFragment();
        Bundle bl = newBundle(teacherCount, studentCount, roomId, messageId);
        f.setArguments(bl);
        return f;
    }

    public static Bundle newBundle(int teacherCount, int studentCount, int roomId, long messageId) {
        L.d(TAG, "newBundle");
        Bundle bl = new Bundle();
        bl.putInt(ARG_TEACHER_COUNT, teacherCount);
        bl.putInt(ARG_STUDENT_COUNT, studentCount);
        bl.putInt(ARG_ROOM_ID, roomId);
        bl.putLong(ARG_MESSAGE_ID, messageId);
        return bl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");

        // Without arguments, the counts, room id and message id stay at zero.
        if(getArguments() != null ) {
            teacherCount = getArguments().getInt(ARG_TEACHER_COUNT);
            studentCount = getArguments().getInt(ARG_STUDENT_COUNT);
            roomdId = getArguments().getInt(ARG_ROOM_ID);
            messageId = getArguments().getLong(ARG_MESSAGE_ID);
        }
        // The cast requires the hosting activity to be a VideoActivity.
        roomInfo = ((VideoActivity) getActivity()).getRoomInfo();
        playType = ((VideoActivity) getActivity()).getPlayType();
    }

    @Override
    protected View innerCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        L.d(TAG, "innerCreateView");
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    protected void afterViewsInflate() {
        super.afterViewsInflate();
        L.d(TAG, "afterViewsInflate");

        inflated = true;
        // Only ACTION_DOWN toggles the queue, but returning true consumes every event of the
        // touch.
        micArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleMicQueue();
                }
                return true;
            }
        });

        messages = new ArrayList<Message>();
        adapter = new InnerAdapter(getActivity());
        // The adapter gets a copy, so later merges change nothing on screen until
        // updateMessageList runs.
        adapter.setItems(new ArrayList<Message>(messages));
        listView.setAdapter(adapter);
        // Returning true only for ACTION_MOVE consumes drag moves so the list does not scroll by
        // dragging; other events reach the list.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        if (playType != PLAY_ONLINE) {
            micArea.setVisibility(View.GONE);
            micDivider.setVisibility(View.GONE);
        }

        renderTeacherArea();
        renderMicQueueArea();
        renderUserCountArea();

        // Starts the history load now that messages and the adapter exist.
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();
        L.d(TAG, "onStart");

        UserInfoLogic.getInstance().registerObserver(userInfoObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        L.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        L.d(TAG, "onViewStateRestored");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.d(TAG, "onStop");

        // Unregistering here matches the registration in onStart.
        UserInfoLogic.getInstance().deRegisterObserver(userInfoObserver);
        // Destroying loader 1 means the next initLoader call creates a fresh load instead of
        // reusing the old one.
        destroyMessageLoder();
    }

    public void refreshRoomInfo(){
        renderTeacherArea();
        renderMicQueueArea();
        renderUserCountArea();
    }

    public void onTeacherStatusChanged() {
        renderTeacherArea();
    }

    public void onMicQueueChanged() {
        renderMicQueueArea();
    }

    public void onRoomUserChanged() {
        renderUserCountArea();
    }

    /**
     * The new message is appended last, so with 20 messages cached it pushes out the oldest and
     * lands at index 19. The list then scrolls to that index.
     */
    public void onChatMessage(Message message) {
        L.d(TAG, "onChatMessage");

        mergeMessage(message);
        // The adapter is null until the views are inflated, so before that the message is only
        // merged.
        if(adapter != null) {
            updateMessageList();

            int listSize = adapter.getItemCount();
            int currIndex = adapter.getItems(0, listSize).indexOf(message);
            listView.setSelection(currIndex);
        }
    }

    private void updateMessageList(){
        adapter.setItems(new ArrayList<Message>(messages));
        adapter.notifyDataSetChanged();
    }

    // 加载历史消息
    public void refreshData() {
        L.d(TAG, "refreshData");
        startMessageLoader();
    }

    /**
     * Loader id 1 is shared with destroyMessageLoder; initLoader reuses an existing loader with
     * that id.
     */
    private void startMessageLoader(){
        mContextDelegate.getLoaderManager().initLoader(1, null, loaderCallback);
    }

    private void destroyMessageLoder(){
        mContextDelegate.getLoaderManager().destroyLoader(1);
    }

    /**
     * Nothing is redrawn here; refreshRoomInfo redraws the areas, and the new messageId takes
     * effect on the next history load.
     */
    public void onRoomInfo(RoomInfo roomInfo){
        L.d(TAG, "onRoomInfo");

        this.roomInfo = roomInfo;
        messageId = roomInfo.getLatestMessageId();
    }

    /**
     * Empties both the cached list and the displayed list.
     */
    public void onSeekTo(){
        clearMessages();
        updateMessageList();
    }

    /**
     * The arrow shows "<" while expanded and ">" while collapsed. The list is filled before it
     * becomes visible, so it never shows stale rows.
     */
    public void toggleMicQueue() {
        if (roomInfo.getMicQueue().size() >= 0) {
            if (isMicQueueShow) {
                isMicQueueShow = false;
                micQueueArrowView.setText(">");
                micQueueListView.setVisibility(View.GONE);
            } else {
                micQueueArrowView.setText("<");
                isMicQueueShow = true;
                renderMicQueueList();
                micQueueListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void renderTeacherArea() {
        if (inflated) {
            teacherNameView.setText(roomInfo.getTeacherName());
            if (roomInfo.isTeacherOnline()) {
                // Green marks an online teacher and gray an offline one.
                teacherNameView.setTextColor(getResources().getColor(R.color.green_default));
            } else {
                teacherNameView.setTextColor(getResources().getColor(R.color.gray_default));
            }
        }
    }

    /**
     *
     * 显示连麦队列的第一位
     */

    private void renderMicQueueArea() {
        if (inflated) {
            int currMicUserId = roomInfo.getMicCurrUserId();
            // A mic user id of 0 means nobody is on the mic, so the name is hidden.
            if (currMicUserId == 0) {
                micUserNameView.setVisibility(View.GONE);
            } else {
                micUserNameView.setVisibility(View.VISIBLE);
                micUserNameView.setText(UserInfoLogic.getInstance().getUserName(currMicUserId));
            }

            // The arrow is shown only when the queue has members.
            if (roomInfo.getMicQueue().size() > 0) {
                micQueueArrowView.setVisibility(View.VISIBLE);
            } else {
                micQueueArrowView.setVisibility(View.GONE);
            }

            // Keeps the expanded list in step with the area; it returns early when the list is
            // collapsed.
            renderMicQueueList();
        }
    }

    /**
     *
     * 显示连麦队列的前几位
     */

    private void renderMicQueueList() {
        if (!inflated || !isMicQueueShow) {
            return;
        }


        // The current mic user goes first, then queue members other than that user, up to
        // MIC_QUEUE_MAX_SHOW ids. For example, current 7 with queue [7,8,9,10] gives [7,8,9]; no
        // current user (0) with queue [8,9,10,11] gives [8,9,10].
        ArrayList<Integer> micQueueData = new ArrayList<Integer>();
        if (roomInfo.getMicCurrUserId() != 0) {
            micQueueData.add(roomInfo.getMicCurrUserId());
        }
        for (UserInfo user : roomInfo.getMicQueue()) {
            if (user.getId() == roomInfo.getMicCurrUserId()) {
                continue;
            }
            if (micQueueData.size() >= MIC_QUEUE_MAX_SHOW) {
                break;
            }
            micQueueData.add(user.getId());

        }

        // Created lazily on the first expanded render and reused after that.
        if (micQueueAdapter == null) {
            micQueueAdapter = new MicQueueAdapter(getActivity());
            micQueueListView.setAdapter(micQueueAdapter);
        }
        micQueueAdapter.setItems(micQueueData);
        micQueueAdapter.notifyDataSetChanged();
    }

    /**
     *
     * 显示在线用户的数目
     */

    private void renderUserCountArea() {
        if(inflated) {
            int onlineUserNum = roomInfo.getOnlineUserCount();
            onlineUserNumView.setText(String.format(getString(R.string.chat_room_chat_online_num), onlineUserNum));
        }
    }

    /**
     * Every row is disabled, so messages cannot be clicked or selected.
     */
    protected class InnerAdapter extends FbListAdapter<Message> {
        public InnerAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        protected View newView(LayoutInflater layoutInflater, View view, ViewGroup viewGroup) {
            // A new MessageItemView is built here, and the view argument is not used.
            return new MessageItemView(context);
        }

        @Override
        protected void bindView(int position, View view) {
            MessageItemView itemView = (MessageItemView)view;
            Message message = getItem(position);

            itemView.renderMessage(message);
        }

        @Override
        protected int getReuseId() {
            return R.id.adapter_episode;
        }
    }

    /**
     * Items are user ids; each row shows a 1-based rank and the name looked up for that id, so
     * position 0 reads "1. " followed by the name.
     */
    private class MicQueueAdapter extends FbListAdapter<Integer> {

        public MicQueueAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getReuseId() {
            return R.layout.adapter_mic_queue_item;
        }

        @Override
        protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return inflater.inflate(R.layout.adapter_mic_queue_item, parent, false);
        }

        @Override
        protected void bindView(int position, View view) {
            String name = UserInfoLogic.getInstance().getUserName(getItem(position));
            ((TextView)view).setText(String.format("%d. %s", position + 1, name));

        }
    }

    /**
     * The loader's data flows from innerLoadData through saveData into the shared list; getData
     * returns a copy, and onLoaded pushes the list to the screen.
     */
    FbLoaderCallback<List<Message>> loaderCallback = new FbLoaderCallback<List<Message>>() {

        @Override
        protected FbContextDelegate getContextDelegate() {
            return mContextDelegate;
        }

        @Override
        protected Class<? extends FbProgressDialogFragment> getDialogClass() {
            // Returning null means no progress dialog class is given for this load.
            return null;
        }

        @Override
        protected List<Message> innerLoadData() throws Exception {
            // Requests up to MAX_MESSAGE_COUNT messages for this course and room, starting from
            // messageId.
            GetMessageListApi api = new GetMessageListApi
                    (courseId, roomdId, messageId, MAX_MESSAGE_COUNT);
            return api.syncCall(getFbActivity());
        }

        @Override
        protected void saveData(List<Message> messages) {
            L.d(TAG, "load chat data end");
            if (messages != null) {
                // The returned order is reversed before appending, so the list ends with the item
                // the API returned first, and onLoaded scrolls there.
                Collections.reverse(messages);
            }
            mergeMessages(messages);
        }

        @Override
        protected List<Message> getData() {
            // An empty or missing list is reported as null rather than as an empty copy.
            return messages != null && messages.size() > 0 ?
                    new ArrayList<Message>(messages) : null;
        }

        @Override
        protected void onLoaded() {
            updateMessageList();
            // Scrolls to the newest message, which sits at the end of the list.
            listView.setSelection(messages.size() - 1);
        }
    };

    private void mergeMessage(Message message){
        List<Message> newMessages = new ArrayList<Message>();
        newMessages.add(message);
        mergeMessages(newMessages);
    }

    /**
     * Appends the new messages, then keeps only the newest MAX_MESSAGE_COUNT. For example, 18
     * cached plus 5 new is 23, so subList(3, 23) keeps 20. Null or empty input leaves the list
     * unchanged, and duplicates are not removed.
     */
    private void mergeMessages(List<Message> newMessages){
        synchronized(messagesLock)
        {
            if(newMessages != null && !newMessages.isEmpty()) {
                messages.addAll(newMessages);
                if (messages.size() > MAX_MESSAGE_COUNT) {
                    L.d(TAG, "subList");
                    // The sublist is copied into a new ArrayList because subList only returns a
                    // view of the larger list.
                    messages = new ArrayList<Message>(
                            messages.subList(messages.size() - MAX_MESSAGE_COUNT, messages.size()));
                }
            }
        }
    }

    private void clearMessages(){
        // Clearing takes the same lock as merging, so a clear and a merge do not run at the same
        // time.
        synchronized (messagesLock){
            messages.clear();
        }
    }
}
