/*
 * Lays out its children as squares whose side equals this view's height, spread across the full
 * width with equal gaps. onMeasure first forces each child's width to the height so children
 * measure as squares, then onLayout overrides the positions set by FrameLayout.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 大窗
 */
public class SquareGroupAdView extends FrameLayout {
    public SquareGroupAdView(Context context) {
        super(context);
    }

    public SquareGroupAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareGroupAdView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            // Uses the size from the height spec, so each child's width is set equal to this
            // view's height before measuring.
            layoutParams.width = MeasureSpec.getSize(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int itemCount = getChildCount();
        int itemWidth = getMeasuredHeight();
        // Example: width 1000, height 300, three children give gap (1000 - 900) / 2 = 50 and lefts
        // 0, 350, 700, so the last ends at 1000; one child gets gap 0 and sits at the left.
        int gap = itemCount > 1 ? (getMeasuredWidth() - itemWidth * itemCount) / (itemCount - 1) : 0;
        for (int i = 0; i < itemCount; i++) {
            View child = getChildAt(i);
            int left = i * (itemWidth + gap);
            int top = 0;
            int right = left + itemWidth;
            int bottom = top + itemWidth;
            child.layout(left, top, right, bottom);
        }
    }
}
