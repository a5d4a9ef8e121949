/*
 * Screen for writing a comment on one episode, with a 140-character limit. onCreate reads the
 * episode id and prepares an EpisodeComment. It wires the title bar, whose right button posts the
 * comment, and a counter that redraws after each edit. Going back, or tapping the left checked
 * view, opens CancelWarningDialog, because isCommentChanged always reports a change. A button
 * click broadcast from that dialog finishes the screen. courseId is read from AppConfig when the
 * object is built, before onCreate.
 */
package com.vallenix.truman.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.broadcast.BroadcastConfig;
import com.vallenix.android.common.broadcast.intent.DialogButtonClickIntent;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.theme.ThemePlugin;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.EpisodeCommentApi;
import com.vallenix.truman.data.EpisodeComment;
import com.vallenix.truman.fragment.dialog.AlertDialogFragment;
import com.vallenix.truman.fragment.dialog.ProgressDialogFragment;
import com.vallenix.truman.ui.bar.BackAndFinishBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpisodeCommentActivity extends BaseActivity {
    /**
     * Limit used both by the live counter and by the check before posting.
     */
    private static final int MAX_TEXT_COUNT = 140;
    private int courseId;
    private int episodeId;
    @ViewId(R.id.title_bar)
    private BackAndFinishBar titleBar;
    @ViewId(R.id.edit_text)
    private EditText inputView;
    @ViewId(R.id.text_text_count)
    private TextView inputCountView;
    @ViewId(R.id.checked_left_view)
    private CheckedTextView leftView;
    @ViewId(R.id.checked_right_view)
    private CheckedTextView rightView;
    /**
     * Built in onCreate with the episode id; its text is set only when posting.
     */
    private EpisodeComment comment;

    {
        // Instance initializer, so it runs at construction; it needs AppConfig's course set to be
        // available by then.
        courseId = AppConfig.getInstance().getCourseSet().getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        comment = new EpisodeComment();
        comment.setEpisodeId(this.episodeId);
        titleBar.setTitle(getString(R.string.title_comment));
        // The delegate receives the title bar's right and left clicks.
        barDelegate.delegate(titleBar);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed, so this view also asks for confirmation.
                onBackPressed();
            }
        });
        titleBar.setRightText(getResources().getString(R.string.save));
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                renderTextCountView();
            }
        });
        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Puts the cursor at the end of the existing text when the field gains focus.
                    inputView.setSelection(inputView.getText().length());
                }
            }
        });
        // Draws the initial count, e.g. "0/140字" for an empty field.
        renderTextCountView();
    }

    private void readIntent() {
        // A missing extra reads as -1, which ends the screen.
        episodeId = getIntent().getIntExtra("episode_id", -1);
        if (episodeId < 0) {
            finish();
        }
    }

    private void renderTextCountView() {
        int count = rawInputText().length();
        // Counts the raw text, e.g. 150 characters shows "150/140字".
        String countMsg = String.format("%d/%d字", count, MAX_TEXT_COUNT);
        inputCountView.setText(countMsg);
        ThemePlugin plugin = getThemePlugin();
        // Exactly 140 still uses the normal color; 141 and up switch to the error color.
        if (count <= MAX_TEXT_COUNT) {
            plugin.applyTextColor(inputCountView, R.color.text_content);
        } else {
            plugin.applyTextColor(inputCountView, R.color.text_comment_wrong);
        }
    }

    private Boolean isCommentChanged() {
        // Fixed at true, so back always shows the discard dialog and the right button always goes
        // on to the length check.
        return true;
    }
    private void doPostComment() {
        comment.setComment(inputText());
        new EpisodeCommentApi(this.courseId, this.episodeId, this.comment) {
            @Override
            protected void onSuccess(Void result) {
            }

            @Override
            protected void onFailed(ApiException exception) {
                super.onFailed(exception);
            }
        }.call(getActivity());
    }

    /**
     * Returns RESULT_OK with the flag stored under "state".
     */
    private void setOkResult(boolean isNoteClear) {
        Intent intent = new Intent();
        intent.putExtra("state", isNoteClear);
        setResult(Activity.RESULT_OK, intent);
    }

    private String rawInputText() {
        return inputView.getText().toString();
    }

    private String inputText() {
        String content = rawInputText();
        // Text that trims to empty counts as empty, and is posted empty whatever its length.
        if (TextUtils.isEmpty(content.trim()) || isBlank(content)) {
            content = "";
        }
        return content;
    }

    private boolean isBlank(String content) {
        // Anchored at both ends, so find succeeds only when the whole string is spaces, tabs or
        // newlines, the empty string included.
        Pattern p = Pattern.compile("^[ \t\n]*$");
        Matcher m = p.matcher(content);
        return m.find();
    }

    private BackAndFinishBar.BackAndFinishBarDelegate barDelegate = new BackAndFinishBar.BackAndFinishBarDelegate() {
        @Override
        public void onRightClick() {
            // With isCommentChanged fixed at true, this early finish is never taken.
            if (!isCommentChanged()) {
                finish();
                return;
            }
            // Checks the normalized text, which is also the text posted, while the counter shows
            // the raw length.
            if (inputText().length() > MAX_TEXT_COUNT) {
                UIUtils.toast(getString(R.string.tip_comment_content_too_long, MAX_TEXT_COUNT));
                return;
            }
            doPostComment();
        }

        @Override
        public boolean onLeftClick() {
            return false;
        }
    };

    @Override
    public BroadcastConfig onCreateBroadcastConfig() {
        // Subscribes to dialog button clicks so onBroadcast can react to the discard dialog.
        return super.onCreateBroadcastConfig().addConfig("DIALOG_BUTTON_CLICKED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals("DIALOG_BUTTON_CLICKED")) {
            DialogButtonClickIntent dialogBtnClickedIntent = new DialogButtonClickIntent(intent);
            // Only clicks from a CancelWarningDialog matched to this activity finish it; other
            // dialog clicks are ignored.
            if (dialogBtnClickedIntent.match(this, CancelWarningDialog.class)) {
                finish();
            }
        } else {
            super.onBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (isCommentChanged()) {
            // The bundle is empty; the dialog draws its text from its own overrides.
            mContextDelegate.showDialog(CancelWarningDialog.class, CancelWarningDialog.newBundle());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_episode_comment;
    }

    public static class CancelWarningDialog extends AlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.tip_comment_discard);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return getString(R.string.cancel);
        }

        @Override
        protected String getPositiveButtonLabel() {
            return getString(R.string.not_save);
        }

        /**
         * Returns an empty bundle; the dialog needs no arguments.
         */
        public static Bundle newBundle() {
            Bundle bundle = new Bundle();
            return bundle;
        }
    }

    public static class SavingNoteDialog extends ProgressDialogFragment {
        @Override
        protected String getMessage() {
            return "正在保存";
        }
    }
}
