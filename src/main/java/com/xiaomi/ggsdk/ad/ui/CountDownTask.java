package com.xiaomi.ggsdk.ad.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One countdown tick, run by the timer every second: on the UI thread it shows the seconds left
 * with the skip text and counts down; at zero it stops the timer and calls the listener once.
 */
public class CountDownTask extends TimerTask {
    private final CountDownView mView;
    private final String mSkipText;
    private final Timer mTimer;
    private boolean mFinished;

    public CountDownTask(CountDownView view, String skipText, Timer timer) {
        mView = view;
        mSkipText = skipText;
        mTimer = timer;
    }

    @Override
    public void run() {
        mView.post(this::tick);
    }

    private void tick() {
        if (mFinished) {
            return;
        }
        if (mView.seconds <= 0) {
            mFinished = true;
            mTimer.cancel();
            if (mView.listener != null) {
                mView.listener.onFinish();
            }
            return;
        }
        mView.textView.setText(mView.seconds + " " + mSkipText);
        mView.seconds--;
    }
}
