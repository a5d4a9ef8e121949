/*
 * Lets the user change their nickname. Tapping submit runs FormValidator.checkNick on the entered
 * text and sends a UserInfoSetting request only when it returns true. A progress dialog shows from
 * the request's start until success or failure, and a toast then reports the result. The activity
 * stays open either way.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.misc.FormValidator;
import com.vallenix.android.common.ui.FbToast;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.UserInfoSetting;
import com.vallenix.truman.fragment.dialog.ProgressDialogFragment;

public class NickActivity extends BaseActivity {

    @ViewId(R.id.submit)
    private Button submitBtn;
    @ViewId(R.id.nick_edit)
    private EditText nickEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nick = nickEditText.getEditableText().toString();
                // Nothing is sent when checkNick returns false.
                if (FormValidator.checkNick(NickActivity.this, nickEditText.getEditableText().toString())) {
                    submit(nick);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nick;
    }

    private void submit(String nickname) {
        // Each callback calls super first and then hides the dialog by its class, which
        // showLoadingDialog opened in onStart.
        new UserInfoSetting(nickname) {

            @Override
            protected void onStart() {
                super.onStart();
                showLoadingDialog();
            }

            @Override
            protected void onSuccess(Integer integer) {
                super.onSuccess(integer);
                hideLoadingDialog();
                // The activity is not finished on success, so the edited nickname stays on screen.
                FbToast.makeText(NickActivity.this, getString(R.string.tip_change_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailed(ApiException e) {
                super.onFailed(e);
                hideLoadingDialog();
                FbToast.makeText(NickActivity.this, getString(R.string.submit_failed), Toast.LENGTH_SHORT).show();
            }
        }.call(NickActivity.this);
    }

    private void showLoadingDialog() {
        mContextDelegate.showDialog(LoadingDialog.class);
    }

    private void hideLoadingDialog() {
        mContextDelegate.dismissDialog(LoadingDialog.class);
    }

    /**
     * Progress dialog with the "submitting" message, found and dismissed by its class through
     * mContextDelegate.
     */
    public static class LoadingDialog extends ProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.submitting);
        }
    }

}
