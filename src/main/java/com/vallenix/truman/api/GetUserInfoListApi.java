/*
 * Looks up several users in one request by sending their ids as a single comma-joined parameter,
 * and decodes each JSON item of the reply into a UserInfo.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsListApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Nicknames of the given users.
 */
public class GetUserInfoListApi extends AbsListApi<BaseForm, UserInfo> {
    public GetUserInfoListApi(int[] ids) {
        // StringUtils.join with a char separator turns {3, 17, 42} into "3,17,42" and an empty
        // array into an empty string.
        super(TrumanUrl.userInfoListUrl(), new BaseForm().addParam("ids", StringUtils.join(ids, ',')));
    }

    @Override
    protected UserInfo decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, UserInfo.class);
    }

    @Override
    protected String apiName() {
        return GetUserInfoListApi.class.getSimpleName();
    }
}
