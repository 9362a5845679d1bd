/*
 * Plain FrameLayout subclass with the three standard view constructors and no behaviour of its
 * own. The two-argument form delegates with a zero default style attribute.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class CardAdView extends FrameLayout {

    public CardAdView(Context context) {
        super(context);
    }

    public CardAdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
