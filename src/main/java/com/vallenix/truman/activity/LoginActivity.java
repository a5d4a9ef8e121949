/*
 * Shows the login form and signs the user in. When user logic holds an encrypted password, the
 * password field shows a placeholder so the user can log in again without retyping.
 * savedEncryptedPassword is shared by onCreate, checkFocusPassword, the password watcher and
 * doLogin, and decides whether doLogin reuses the stored ciphertext or RSA-encrypts what was
 * typed. On success LoginApi's callback saves the user and the encrypted password, opens the home
 * screen, broadcasts the login and closes this activity.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.broadcast.BroadcastConfig;
import com.vallenix.android.common.broadcast.intent.DialogCancelIntent;
import com.vallenix.android.common.broadcast.intent.KillActivityIntent;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.misc.FormValidator;
import com.vallenix.android.common.util.ExceptionUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.RegUtils;
import com.vallenix.android.common.util.RsaUtils;
import com.vallenix.android.common.util.StringUtils;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.LoginApi;
import com.vallenix.truman.data.User;
import com.vallenix.truman.fragment.dialog.AlertDialogFragment;
import com.vallenix.truman.fragment.dialog.ProgressDialogFragment;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity {

    /**
     * Placeholder text put in the password field while a stored encrypted password exists; the
     * watcher compares the field with it to tell whether the user has edited.
     */
    private static final String MOCK_PWD = "yuantiku";

    @ViewId(R.id.login_account)
    private EditText accountInputView;
    @ViewId(R.id.login_pwd)
    private EditText passwordInputView;

    /**
     * Ciphertext from user logic that doLogin sends as it is while the placeholder is untouched.
     * It is set to null once the user edits the field, or when checkFocusPassword runs with
     * focusPassword true.
     */
    private String savedEncryptedPassword = null;

    /**
     * Read from the "focus_password" extra; when true, checkFocusPassword empties the password and
     * drops the stored one, both on creation and after state restore.
     */
    private boolean focusPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SSO accounts get an empty field; see getUserAccount.
        UIUtils.setTextAndCursor(accountInputView, getUserAccount());

        savedEncryptedPassword = getUserLogic().getUserPassword();
        if (StringUtils.isNotBlank(savedEncryptedPassword)) {
            // The placeholder is set before initView attaches the watcher, so this setText does
            // not count as an edit.
            passwordInputView.setText(MOCK_PWD);
        }
        focusPassword = getIntent().getBooleanExtra("focus_password", false);
        checkFocusPassword();
        // The watcher is attached last, so the text set above is not treated as user input.
        initView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, with the watcher already attached.
        UIUtils.setTextAndCursor(accountInputView, savedInstanceState.getString("account"));
        // A restored placeholder is kept along with the stored password. Any other restored text,
        // including an empty one, fires the watcher while the stored password set in onCreate is
        // non-blank, so the field is emptied and the stored password dropped.
        passwordInputView.setText(savedInstanceState.getString("password"));
        checkFocusPassword();
    }

    /**
     * Fills the account straight from user logic, even for SSO accounts, which getUserAccount
     * would blank.
     */
    private void checkFocusPassword() {
        if (focusPassword) {
            accountInputView.setText(getUserLogic().getUserAccount());
            passwordInputView.requestFocus();
            UIUtils.setTextAndCursor(passwordInputView, "");
            savedEncryptedPassword = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onRestoreInstanceState.
        outState.putString("account", accountInputView.getEditableText().toString());
        outState.putString("password", passwordInputView.getEditableText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message extra is shown once as a dialog; removing it stops the dialog from coming
        // back on the next resume.
        if (getIntent() != null && getIntent().getStringExtra("message") != null) {
            Bundle args = new Bundle();
            args.putString("message", getIntent().getStringExtra("message"));
            mContextDelegate.showDialog(MessageDialog.class, args);
            getIntent().removeExtra("message");
        }

        MobclickAgent.onEvent(getActivity(), "login");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so that onResume reads its message extra.
        setIntent(intent);
        mContextDelegate.sendLocalBroadcast(new KillActivityIntent(ActivityUtils.getHomeActivityClass()));
    }

    private void initView() {

        final TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit after the placeholder wipes the whole field, including the typed
                // change, and forgets the saved password. doLogin() then encrypts what the user
                // types instead of reusing it. The placeholder restored as it was is no edit.
                if (StringUtils.isNotBlank(savedEncryptedPassword) && !MOCK_PWD.equals(s.toString())) {
                    s.clear();
                    savedEncryptedPassword = null;
                }
            }
        };
        passwordInputView.addTextChangedListener(passwordWatcher);


        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    @Override
    public BroadcastConfig onCreateBroadcastConfig() {
        // Registers for DIALOG_CANCELED so that onBroadcast receives dialog cancellations.
        return super.onCreateBroadcastConfig()
                .addConfig("DIALOG_CANCELED", this);
    }


    /**
     * Empty fields get their own toasts. Otherwise both FormValidator tips must be empty before
     * LoginApi is called, and any other validation failure shows the wrong-credentials toast.
     */
    private void doLogin() {
        final String account = accountInputView.getEditableText().toString();
        final String password = passwordInputView.getEditableText().toString();

        if (TextUtils.isEmpty(account)) {
            UIUtils.toast(R.string.tip_account_empty);
            return;
        } else if (TextUtils.isEmpty(password)) {
            UIUtils.toast(R.string.tip_password_empty);
            return;
        }

        // The account type is worked out from the text and passed to both the validator and
        // LoginApi.
        RegUtils.AccountType accountType = RegUtils.determineAccountType(account);
        if (TextUtils.isEmpty(FormValidator.getCheckPasswordTip(getActivity(), password)) &&
                TextUtils.isEmpty(FormValidator.getCheckAccountTip(getActivity(), accountType, account))) {


            // When the placeholder is untouched, password holds the placeholder text: it is what
            // gets validated above, but the stored ciphertext is sent instead.
            String encryptPw = savedEncryptedPassword;
            try {
                if (StringUtils.isBlank(encryptPw)) {
                    encryptPw = RsaUtils.encrypt(password);
                }
            } catch (Exception e) {
                // An encryption failure is rethrown unchecked and is not caught here.
                throw new RuntimeException(e);
            }
            // A final copy is needed so that onSuccess can save the exact ciphertext that was
            // sent.
            final String finalEncryptPw = encryptPw;

            new LoginApi(accountType, account, encryptPw) {
                @Override
                protected void onStart() {
                    super.onStart();
                    mContextDelegate.showDialog(LoginingDialog.class);
                }

                @Override
                protected void onSuccess(User user) {

                    getUserLogic().saveLoginUser(account, user, false);
                    // Storing the ciphertext makes the next onCreate show the placeholder.
                    getUserLogic().saveUserPassword(finalEncryptPw);
                    getContextDelegate().dismissDialog(LoginingDialog.class);
                    ActivityUtils.toHome(getActivity());
                    Intent intent = new Intent("action.account.login");
                    LocalBroadcastManager
                            .getInstance(getActivity()).sendBroadcast(intent);
                    // Runs after home is opened and the "action.account.login" local broadcast is
                    // sent.
                    finish();

                }

                @Override
                public void onFailed(ApiException exception) {
                    L.e(getActivity(), exception);
                    mContextDelegate.dismissDialog(LoginingDialog.class);
                    UIUtils.toast(R.string.tip_login_failed);
                }

                @Override
                public boolean onHttpStatusException(HttpStatusException exception) {
                    // Only a 401 is handled here, with a toast, returning true. Other statuses
                    // return false and are left to the base handling, which is also where the
                    // progress dialog is left.
                    if (ExceptionUtils.getHttpStatusCode(exception) == 401) {
                        mContextDelegate.dismissDialog(LoginingDialog.class);
                        UIUtils.toast(R.string.tip_account_password_wrong);
                        return true;
                    }
                    return false;
                }
            }.call(getActivity());

        } else {
            UIUtils.toast(R.string.tip_account_password_wrong);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        if (intent.getAction().equals("DIALOG_CANCELED")) {
            DialogCancelIntent broadcast = new DialogCancelIntent(intent);
            // Only a cancel of this activity's LoginingDialog cancels pending requests.
            if (broadcast.match(this, LoginingDialog.class)) {
                mContextDelegate.cancelRequests();
                mContextDelegate.dismissDialog(LoginingDialog.class);
            }
        } else {
            super.onBroadcast(intent);
        }
    }


    /**
     * Progress dialog shown from the request's onStart until success, failure or a 401.
     */
    public static class LoginingDialog extends ProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.progress_login);
        }
    }

    public static class MessageDialog extends AlertDialogFragment {

        @Override
        protected String getMessage() {
            // Reads the text that onResume put under "message".
            return getArguments().getString("message");
        }

        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private String getUserAccount() {
        // SSO users see a blank account field.
        return getUserLogic().isSsoAccount() ? "" : getUserLogic().getUserAccount();
    }

}
