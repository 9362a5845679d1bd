/*
 * Holds the countdown state that CountDownTask reads and changes: the remaining seconds, the text
 * view it writes to and the listener it calls at zero. The view itself only builds the label.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * The splash's countdown: the seconds left with the skip text, on a dark pill.
 */
public class CountDownView extends FrameLayout {
    public int seconds;
    public final TextView textView;
    @Nullable
    public OnFinishListener listener;

    public CountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(com.xiaomi.ggsdk.R.dimen.mi_gg_dp_10);
        // Vertical padding is half the horizontal padding taken from the dimension resource.
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        // Alpha 0x99, which is 153 of 255 or about 60%, over black gives the translucent dark
        // background.
        textView.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        addView(textView);
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
