/*
 * FrameLayout with no added behaviour, offering the standard constructors so it can be created in
 * code or inflated from XML. The attribute-only form passes a zero default style.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class IconAdView extends FrameLayout {

    public IconAdView(final Context context) {
        super(context);
    }

    public IconAdView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconAdView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
