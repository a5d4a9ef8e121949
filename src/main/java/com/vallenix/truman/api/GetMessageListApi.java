/*
 * Pages backwards through a room's chat. The caller passes the message id to start from and a
 * count, and each JSON item of the reply becomes a Message. To load older messages, pass the id of
 * the oldest message already held; AbsListApi builds the list.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsListApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Message;

import org.json.JSONObject;

/**
 * Up to count chat messages of a room up to messageId (-1 = the latest), newest first.
 */
public class GetMessageListApi extends AbsListApi<BaseForm, Message> {
    public GetMessageListApi(int courseId, int roomId, long messageId, int count) {
        // All three values go as form parameters under these names; the sentinel -1 for messageId
        // is sent unchanged for the server to interpret.
        super(CourseUrl.messageUrl(courseId), new BaseForm()
                .addParam("roomId", roomId)
                .addParam("messageId", messageId)
                .addParam("count", count));
    }

    @Override
    protected Message decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Message.class);
    }

    @Override
    protected String apiName() {
        return GetMessageListApi.class.getSimpleName();
    }
}
