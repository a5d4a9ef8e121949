/*
 * Changes the nickname by posting it as a form field, then reads the reply as plain text holding a
 * single integer.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;

import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * Changes the nickname of the signed-in user; the server answers the user id.
 */
public class UserInfoSetting extends AbstractApi<BaseForm, Integer> {
    public UserInfoSetting(String nickname) {
        super(TrumanUrl.userInfoSetting(), new BaseForm().addParam("nickname", nickname));
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected Integer decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        // readBody and then trim, so a body of " 42\n" becomes "42" and yields 42.
        String text = readBody(body).trim();
        try {
            // Integer.valueOf accepts only an optional sign and decimal digits; an empty body,
            // "42.0" or a value beyond the int range throws NumberFormatException.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            // Rewrapped so callers see a decode failure that carries the offending text, with the
            // parse error kept as the cause.
            throw new DecodeResponseException(apiName() + ": not a number: " + text, e);
        }
    }

    @Override
    protected String apiName() {
        return UserInfoSetting.class.getSimpleName();
    }
}
