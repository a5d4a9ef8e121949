/*
 * Shows one chat message as "name: content" and keeps the name current. renderMessage writes the
 * text from whatever UserInfoLogic has cached, falling back to the numeric user id. While the view
 * is attached, it listens for user-info updates that can replace that fallback with a nickname.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Message;
import com.vallenix.truman.data.UserInfo;
import com.vallenix.truman.logic.IUserInfoObserver;
import com.vallenix.truman.logic.UserInfoLogic;

import java.util.List;

public class MessageItemView extends FbLinearLayout implements
        IUserInfoObserver {

    @ViewId(R.id.text_message)
    private TextView messageView;

    private Message message;

    public MessageItemView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater,
            AttributeSet attrs) {
        super.init(context, inflater, attrs);
        inflater.inflate(R.layout.adapter_message, this, true);
        Injector.inject(this, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UserInfoLogic.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserInfoLogic.getInstance().deRegisterObserver(this);
    }

    @Override
    public void onUserInfoUpdated(List<UserInfo> userInfos) {
        // This loop relies on renderMessage having set message. Only the first matching user
        // counts, and a null or empty nickname leaves the current text as it is.
        for (UserInfo userInfo : userInfos) {
            if (userInfo.getId() == message.getUserId()) {
                String nickName = userInfo.getNickname();
                if (null != nickName && nickName.length() > 0)
                    messageView.setText(nickName + ": " + message.getContent());
                break;
            }
        }
    }

    public void renderMessage(Message message) {
        this.message = message;
        int userId = message.getUserId();
        UserInfo userInfo = UserInfoLogic.getInstance().getUserInfo(userId);
        String name = null;
        if (userInfo != null) {
            String nickName = userInfo.getNickname();
            if (nickName != null && nickName.length() > 0)
                name = nickName;
        } 
        // Without cached info or a non-empty nickname, the id itself is shown, e.g. "42: hello".
        if (name == null) {
            name = String.valueOf(userId);
        }
        messageView.setText(name + ": "
                + message.getContent());
    }

}
