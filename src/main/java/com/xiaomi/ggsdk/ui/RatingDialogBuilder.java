/*
 * Builds and shows a five-star rating dialog. Chained setters store texts, hide flags, listeners,
 * the request code and the star threshold; show then creates a GuideDialog and initDialog wires
 * the stars and two option buttons. The first star tap highlights stars up to the tapped one,
 * reports the 1-based rating and, 500 ms later, dismisses the dialog and opens the app's Play
 * Store page when the rating reaches the threshold, or FeedbackActivity otherwise. The option
 * buttons dismiss the dialog and then call their listeners.
 */
package com.xiaomi.ggsdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.ggsdk.R;

import widget.GuideDialog;

import java.lang.ref.WeakReference;

/**
 * 自定义的评分对话框，使用方式：<br>
 * new RatingDialogBuilder(activity)
 * .setTitle(R.string.title)
 * .setContent(R.string.content)
 * .setFirstOptionTitle(R.string.first_option_text)
 * .setFirstOptionListener(firstOptionListener)
 * .setSecondOptionTitle(R.string.second_option_text)
 * .setSecondOptionListener(secondOptionListener)
 * .setAcceptableStars(acceptableStars)
 * .show();</br>
 */
public class RatingDialogBuilder {
    /**
     * 星星数量
     */
    private static final int SCORE_COUNT = 5;

    private Activity mActivity;

    private CharSequence mTitle;
    private CharSequence mContent;
    private CharSequence mFirstOptionTitle;
    private CharSequence mSecondOptionTitle;
    private View.OnClickListener mFirstOptionListener;
    private View.OnClickListener mSecondOptionListener;
    private OnRatingListener mRatingListener;

    private int mRequestCode;
    private int mAcceptableStars;

    private boolean mHideFirstOption;
    private boolean mHideSecondOption;
    private boolean mHideContentTv;
    private boolean mHideTitleTv;
    private boolean mCancelable;

    private int[] mImgResArray;
    private int[] mImgResSelectedArray;

    private ImageView[] mScores;
    private TextView mFirstOptionBtn;
    private TextView mSecondOptionBtn;

    /**
     * Zero-based index of the tapped star; -1 until a star is tapped.
     */
    private int mSelectedPos;

    /**
     * @param activity Activity
     */
    public RatingDialogBuilder(Activity activity) {
        // Defaults: nothing selected, all parts shown, threshold of 4 stars, cancelable, and
        // request code -1.
        mSelectedPos = -1;
        mActivity = activity;
        mHideTitleTv = false;
        mHideContentTv = false;
        mHideFirstOption = false;
        mHideSecondOption = false;
        mAcceptableStars = 4;
        mCancelable = true;
        mRequestCode = -1;
    }

    private void initDialog(Dialog dialog) {
        TextView titleTv = dialog.findViewById(R.id.titleTv);
        TextView contentTv = dialog.findViewById(R.id.contentTv);
        mImgResArray = new int[]{
                R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal,
                R.drawable.mi_gg_star_normal, R.drawable.mi_gg_star_normal};
        mImgResSelectedArray = new int[]{
                R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected,
                R.drawable.mi_gg_star_selected, R.drawable.mi_gg_star_selected};
        mScores = new ImageView[SCORE_COUNT];
        mScores[0] = dialog.findViewById(R.id.score1);
        mScores[1] = dialog.findViewById(R.id.score2);
        mScores[2] = dialog.findViewById(R.id.score3);
        mScores[3] = dialog.findViewById(R.id.score4);
        mScores[4] = dialog.findViewById(R.id.score5);
        // One listener instance serves all five stars, so its clicked flag lets only the first tap
        // on any star count.
        ScoreClickListener scoresListener = new ScoreClickListener(dialog);
        for (ImageView score : mScores) {
            score.setOnClickListener(scoresListener);
        }
        mFirstOptionBtn = dialog.findViewById(R.id.firstOption);
        mSecondOptionBtn = dialog.findViewById(R.id.secondOption);
        // 设置底部按钮背景样式
        mFirstOptionBtn.setBackground(dialog.getContext().getResources().
                getDrawable(R.drawable.mi_gg_rating_dialog_btn_bg));
        mSecondOptionBtn.setBackground(dialog.getContext().getResources().
                getDrawable(R.drawable.mi_gg_rating_dialog_bottom_btn_bg));

        initScores();
        // 点击其他区域不关闭 dialog
        dialog.setCanceledOnTouchOutside(false);
        // Only the back key follows mCancelable; outside touches never cancel, as set just above.
        dialog.setCancelable(mCancelable);
        // 初始化TitleTv
        if (mHideTitleTv) {
            // A hide flag wins over any text; an empty title or content keeps the text from the
            // layout.
            titleTv.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mTitle)) {
            titleTv.setText(mTitle);
        }
        if (mHideContentTv) {
            contentTv.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mContent)) {
            contentTv.setText(mContent);
        }
        // 初始化底部按钮
        if (mHideFirstOption) {
            mFirstOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mFirstOptionTitle)) {
                mFirstOptionBtn.setText(mFirstOptionTitle);
            }
            // The dialog is dismissed before the caller's listener runs, and a null listener just
            // closes the dialog.
            mFirstOptionBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (mFirstOptionListener != null) {
                    mFirstOptionListener.onClick(v);
                }
            });
        }
        if (mHideSecondOption) {
            mSecondOptionBtn.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mSecondOptionTitle)) {
                mSecondOptionBtn.setText(mSecondOptionTitle);
            }
            mSecondOptionBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (mSecondOptionListener != null) {
                    mSecondOptionListener.onClick(v);
                }
            });
        }
    }

    /**
     * 所有的星星刷新为未点击样式
     */
    private void initScores() {
        // Resets every star to the normal image; mImgResArray must be at least as long as mScores.
        for (int i = 0; i < mScores.length; i++) {
            mScores[i].setImageResource(mImgResArray[i]);
        }
    }

    public static void jumpToFeedback(Activity activity, int requestCode) {
        FeedbackActivity.startActivity(activity, requestCode);
    }

    private static void jumpToGooglePlay(Context context) {
        Uri googlePlayUri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, googlePlayUri);
        // Restricting the intent to the Play Store package opens the page in that app when it is
        // installed.
        intent.setPackage("com.android.vending");
        // Google Play 不可用时不限定打开的应用
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // With nothing resolving, the unrestricted intent lets any app that handles the https
            // link open it.
            intent = new Intent(Intent.ACTION_VIEW, googlePlayUri);
        }
        context.startActivity(intent);
    }

    /**
     * 更新选择的星星数，把点击的第position个星星及其前面的图标更换为点击样式
     *
     * @param context 上下文
     * @param position 当前点击的位置
     */
    private void updateScores(Context context, int position) {
        initScores();
        // Example: position 2 selects stars 0, 1 and 2 and leaves 3 and 4 normal after the reset
        // above.
        for (int i = 0; i <= position; i++) {
            mScores[i].setImageResource(mImgResSelectedArray[position]);
        }
    }

    /**
     * 评论区不显示
     */
    public RatingDialogBuilder hideContent() {
        mHideContentTv = true;
        return this;
    }

    /**
     * 底部第一个按钮不显示
     */
    public RatingDialogBuilder hideFirstOption() {
        mHideFirstOption = true;
        return this;
    }

    /**
     * 底部第二个按钮不显示
     */
    public RatingDialogBuilder hideSecondOption() {
        mHideSecondOption = true;
        return this;
    }

    /**
     * 标题不显示
     */
    public RatingDialogBuilder hideTitle() {
        mHideTitleTv = true;
        return this;
    }

    /**
     * Compared with the 1-based rating: with 4, ratings of 4 or 5 go to the Play Store and 1 to 3
     * to feedback.
     */
    public RatingDialogBuilder setAcceptableStars(int acceptableStars) {
        mAcceptableStars = acceptableStars;
        return this;
    }

    public RatingDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * 设置内容区域文本
     * @param content 内容文本的资源 ID
     */
    public RatingDialogBuilder setContent(int content) {
        // Resource overloads resolve text through the activity, so they need a non-null activity.
        return setContent(mActivity.getText(content));
    }

    public RatingDialogBuilder setContent(CharSequence content) {
        mContent = content;
        return this;
    }

    public RatingDialogBuilder setFirstOptionListener(View.OnClickListener listener) {
        mFirstOptionListener = listener;
        return this;
    }

    /**
     * 设置第一个按钮的显示文本
     */
    public RatingDialogBuilder setFirstOptionTitle(int text) {
        return setFirstOptionTitle(mActivity.getText(text));
    }

    /**
     * 设置第一个按钮的显示文本
     */
    public RatingDialogBuilder setFirstOptionTitle(CharSequence text) {
        mFirstOptionTitle = text;
        return this;
    }

    public RatingDialogBuilder setRatingListener(OnRatingListener listener) {
        mRatingListener = listener;
        return this;
    }

    /**
     * Passed to FeedbackActivity.startActivity, so the feedback result reaches the activity's
     * onActivityResult under this code.
     */
    public RatingDialogBuilder setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public RatingDialogBuilder setSecondOptionListener(View.OnClickListener listener) {
        mSecondOptionListener = listener;
        return this;
    }

    /**
     * 设置第二个按钮的显示文本
     */
    public RatingDialogBuilder setSecondOptionTitle(int text) {
        return setSecondOptionTitle(mActivity.getText(text));
    }

    /**
     * 设置第二个按钮的显示文本
     */
    public RatingDialogBuilder setSecondOptionTitle(CharSequence text) {
        mSecondOptionTitle = text;
        return this;
    }

    /**
     * 设置标题区域文本
     *
     * @param title 标题
     */
    public RatingDialogBuilder setTitle(int title) {
        return setTitle(mActivity.getText(title));
    }

    public RatingDialogBuilder setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public Dialog show() {
        // Builder fields are set directly, and initDialog looks up views in the dialog, so it runs
        // after create.
        GuideDialog.Builder builder = new GuideDialog.Builder(null);
        builder.context = mActivity;
        builder.gravity = Gravity.CENTER;
        builder.layoutId = R.layout.mi_gg_dialog_score_guide;
        GuideDialog dialog = GuideDialog.create(builder);
        initDialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Dims the content behind the dialog to 0.6 on the 0 to 1 scale.
            window.setDimAmount(0.6f);
        }
        dialog.show();
        return dialog;
    }

    /**
     * 评分监听，在评分点击之后回调
     */
    public interface OnRatingListener {
        /**
         * 评分回调，评分从 1 星起
         */
        void onRating(int rate);
    }

    /**
     * 评分按钮监听
     */
    public final class ScoreClickListener implements View.OnClickListener {
        /**
         * Never reset, so each dialog accepts a single rating.
         */
        public boolean clicked;
        public WeakReference<Dialog> dialogRef;
        public Handler handler;

        public ScoreClickListener(Dialog dialog) {
            dialogRef = new WeakReference<>(dialog);
            // A Handler made without a looper uses the constructing thread's looper, so the
            // delayed routing runs on that thread.
            handler = new Handler();
        }

        private void dismissAndRoute() {
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Example with the default 4: tapping the fourth star gives 3 + 1 = 4 and opens the
            // Play Store, the second gives 2 and opens feedback.
            if (mSelectedPos + 1 >= mAcceptableStars) { // +1 是因为 mSelectedPos 从 0 开始
                // 达到好评条件跳转 Google Play
                jumpToGooglePlay(mActivity);
            } else if (mSelectedPos >= 0) { // 使用有效评分
                // 未达到好评条件，跳转用户反馈
                jumpToFeedback(mActivity, mRequestCode);
            }
        }

        /**
         * @param view 评星视图
         */
        @Override
        public final void onClick(View view) {
            if (clicked) {
                return;
            }
            clicked = true;
            // 防止重复点击
            mFirstOptionBtn.setClickable(false);
            // Both option buttons stay unclickable so neither can also close the dialog during the
            // 500 ms delay.
            mSecondOptionBtn.setClickable(false);
            int selectedPos = 0;
            // Finds the index of the tapped view among the five stars by comparing references.
            for (; selectedPos < mScores.length && mScores[selectedPos] != view; selectedPos++) {
            }
            mSelectedPos = selectedPos;
            updateScores(view.getContext(), selectedPos);
            if (mRatingListener != null) {
                // The listener gets the rating before the dialog closes.
                mRatingListener.onRating(mSelectedPos + 1);
            }
            // The 500 ms delay keeps the highlighted stars visible before the dialog closes and
            // routing starts.
            handler.postDelayed(this::dismissAndRoute, 500);
        }
    }
}
