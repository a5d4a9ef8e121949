/*
 * Fills one teacher row. init inflates adapter_lecture_teacher and binds the views; render then
 * loads the avatar from its image URL and writes the name, the brief and full descriptions, and
 * the score as both a bar and text.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.constant.ImageUrl;
import com.vallenix.truman.data.Teacher;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class TeacherItemView extends FbLinearLayout {

    private static final String TAG = "TeacherItemView";
    @ViewId(R.id.teacher_avatar)
    private ImageView avatarView;
    @ViewId(R.id.teacher_name)
    private TextView nameView;
    @ViewId(R.id.teacher_score_bar)
    private RatingBar scoreBar;
    @ViewId(R.id.teacher_score)
    private TextView scoreTextView;
    @ViewId(R.id.teacher_brief)
    private TextView briefIntroView;
    @ViewId(R.id.teacher_desc)
    private TextView detailIntroView;

    public TeacherItemView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater,
            AttributeSet attrs) {
        super.init(context, inflater, attrs);
        inflater.inflate(R.layout.adapter_lecture_teacher, this, true);
        Injector.inject(this, this);
    }

    public void render(final Teacher teacher) {
        // UrlImageViewHelper loads the image in the background and sets it on avatarView when it
        // arrives.
        UrlImageViewHelper.setUrlDrawable(avatarView, ImageUrl.getNormalImageUrl(teacher.getAvatar()));
        nameView.setText(teacher.getName());
        briefIntroView.setText(teacher.getBrief());
        detailIntroView.setText(teacher.getDesc());

        // The bar runs 0 to 10 and takes the score truncated to an int, e.g. 7.8 fills 7, while
        // the text below formats the unrounded score.
        scoreBar.setMax(10);
        scoreBar.setProgress((int) teacher.getScore());
        scoreTextView.setText(String.format(
                getResources().getString(R.string.teacher_score),
                teacher.getScore()));
    }
}
