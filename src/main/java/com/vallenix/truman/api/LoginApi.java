/*
 * Posts account, password and account type as form fields to the login URL and decodes the reply
 * into a User. The password is forwarded exactly as passed, so any encoding must happen before
 * construction.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.common.util.RegUtils;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.User;

/**
 * Signs in on the login host; the server sets the session cookie. The password arrives RSA
 * encrypted and Base64 encoded.
 */
public class LoginApi extends AbsObjectApi<BaseForm, User> {
    public LoginApi(RegUtils.AccountType type, String account, String password) {
        super(TrumanUrl.loginUrl(), new BaseForm()
                .addParam("account", account)
                .addParam("password", password)
                .addParam("type", type.name()), User.class);
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String apiName() {
        return LoginApi.class.getSimpleName();
    }
}
