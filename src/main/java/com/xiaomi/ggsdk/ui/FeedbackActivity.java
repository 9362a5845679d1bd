/*
 * Feedback screen: the user types a suggestion and an optional email while a counter shows the
 * length against a maximum. Submitting copies the texts into a SubmitTask, which posts them off
 * the main thread and reports back on it. On success the screen returns RESULT_OK with the texts
 * to the activity that opened it through startActivity; on failure it lets the user retry.
 */
package com.xiaomi.ggsdk.ui;

import static com.xiaomi.ggsdk.common.constant.Constants.KEY_FEEDBACK_RESULT_CONTENT;
import static com.xiaomi.ggsdk.common.constant.Constants.KEY_FEEDBACK_RESULT_EMAIL;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.ggsdk.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import config.AdConstants;
import net.ApiResponse;
import util.AdRequester;
import util.Logger;

/**
 * 意见反馈页面
 */
public class FeedbackActivity extends Activity implements TextWatcher {
    private int mFeedbackMaxLength = 0;

    private TextView mTextCountTv;
    private TextView mSubmitBtn;
    private EditText mSuggestionEt;
    private EditText mEmailEt;

    private static Map<String, String> createRequestParams(String packageName, String feedback,
            String email) {
        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        params.put("content", feedback);
        // The email key is sent only when the user typed one.
        if (!TextUtils.isEmpty(email))
            params.put("email", email);
        return params;
    }

    private void initViews() {
        mTextCountTv = findViewById(R.id.textCountTv);
        mSuggestionEt = findViewById(R.id.suggestionEt);
        mEmailEt = findViewById(R.id.emailEt);
        mSubmitBtn = findViewById(R.id.submitBtn);
        View backBtn = findViewById(R.id.backBtn);

        mFeedbackMaxLength = getResources().getInteger(R.integer.mi_gg_feedback_max_length);

        // Runs after the maximum is read, so the counter starts as (0/max) instead of showing 0 as
        // the limit.
        updateTextCountTv(0);

        backBtn.setOnClickListener(v -> onBackPressed());
        mSuggestionEt.addTextChangedListener(this);
        mSubmitBtn.setOnClickListener(v -> submit());
    }

    private static boolean postFeedback(String packageName, String feedback, String email) {
        // Returns false without any request when either value is empty; it runs on a background
        // thread from SubmitTask.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(feedback)) {
            Logger.log("package or feedback is missing!");
            return false;
        }
        String httpUrl = AdConstants.FEEDBACK_URL;
        ApiResponse result = AdRequester.request(createRequestParams(packageName,
                feedback, email), httpUrl, AdRequester.METHOD_POST);
        return result.isSuccess();
    }

    /**
     * 启动意见反馈界面
     *
     * @param activity    宿主页面
     * @param requestCode 请求码
     */
    public static void startActivity(Activity activity, int requestCode) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent(activity, FeedbackActivity.class);
            // Opened for a result, so the host receives RESULT_OK and the extras under this
            // requestCode; a null, finishing or destroyed host opens nothing.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void submit() {
        String packageName = getPackageName();
        String feedback = mSuggestionEt.getText().toString();
        String email = mEmailEt.getText().toString();
        // 防止重复点击
        mSubmitBtn.setClickable(false);
        // The texts are read here on the main thread and handed to the task as plain strings, so
        // the background work never touches views.
        SubmitTask submitTask = new SubmitTask(this, packageName, feedback, email);
        // The thread pool executor lets the task run without queueing behind other AsyncTasks on
        // the default serial executor.
        submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTextCountTv(int textCount) {
        //格式化成 “   (x/x) ”样式
        String intro = getString(R.string.mi_gg_feedback_intro)
                + String.format(Locale.getDefault(), "(%d/%d)", textCount, mFeedbackMaxLength);
        mTextCountTv.setText(intro);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s == null) {
            return;
        }
        int currentLength = s.length();
        updateTextCountTv(currentLength);
        // Enabled is separate from the clickable flag that submit clears, so typing does not undo
        // the guard against double taps.
        mSubmitBtn.setEnabled(currentLength > 0); // 未输入时，提交按钮不可点击
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_gg_activity_feedback);
        initViews();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public static final class SubmitTask extends AsyncTask<Void, Void, Boolean> {
        public String feedback;
        public String email;
        public String packageName;
        public WeakReference<FeedbackActivity> activityRef;

        public SubmitTask(FeedbackActivity activity, String packageName, String feedback, String email) {
            // A weak reference keeps this task from holding the activity in memory while the
            // request runs.
            this.activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
            this.feedback = feedback;
            this.email = email;
        }

        @Override
        public final Boolean doInBackground(Void... voids) {
            return postFeedback(packageName, feedback, email);
        }

        @Override
        public final void onPostExecute(Boolean succeeded) {
            super.onPostExecute(succeeded);
            FeedbackActivity activity = activityRef.get();
            // onPostExecute runs on the main thread; when the activity is gone or closing, the
            // result is dropped.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (succeeded) {
                Intent intent = new Intent();
                intent.putExtra(KEY_FEEDBACK_RESULT_CONTENT, feedback);
                if (!TextUtils.isEmpty(email)) {
                    intent.putExtra(KEY_FEEDBACK_RESULT_EMAIL, email);
                }
                // The extras use the shared constant keys so the caller can read the content and,
                // when given, the email.
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            } else {
                // 允许重新点击
                activity.mSubmitBtn.setClickable(true);
                // Failure covers both missing input and a request that did not report success.
                Toast.makeText(activity, R.string.mi_gg_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
