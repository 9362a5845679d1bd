/*
 * Shows a padded square ad image under a border overlay and, given several URLs, cycles them as a
 * sliding carousel. setup must run first: it builds the container, loads the first image into
 * frontView and may schedule startSlideshow. startSlideshow adds backView off the right edge and
 * hands both views to slideTo. slideTo slides the shown view out left while the other slides in,
 * then swaps their roles and calls itself again, with currentIndex as the shared cursor into
 * imageUrls.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import java.util.List;
import java.util.Random;

/**
 * 方形广告视图。支持图片滑动
 */
public final class SquareAdView extends FrameLayout {
    public FrameLayout container;
    public ImageView frontView;
    public ImageView backView;

    public List<String> imageUrls;
    public int currentIndex;

    public SquareAdView(Context context) {
        super(context);
    }

    public SquareAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化 SquareAdView
     * @param style 广告位样式，不同的广告位对应不同的样式
     * @param imageUrls 图片地址列表，有超过 1 个地址会启用滚动机制
     */
    public final void setup(int style, List<String> imageUrls) {
        this.imageUrls = imageUrls;
        container = new FrameLayout(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_4);
        container.setPadding(padding, padding, padding, padding);
        addView(container);

        frontView = new ImageView(getContext());
        frontView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // imageUrls must hold at least one entry, since get(0) throws on an empty list.
        Glide.with(getContext()).load(imageUrls.get(0)).into(frontView);
        container.addView(frontView);

        ImageView tabIv = new ImageView(getContext());
        int resId;
        switch (style) {
            case 2: resId = R.drawable.mi_gg_square_ad_border_pink; break;
            case 3: resId = R.drawable.mi_gg_square_ad_border_yellow; break;
            case 4: resId = R.drawable.mi_gg_square_ad_border_blue; break;
            case 5: resId = R.drawable.mi_gg_square_ad_border_green; break;
            default: resId = R.drawable.mi_gg_square_ad_border_gray;
        }
        tabIv.setImageResource(resId);
        // The border is added to this view after the container, so it draws over the images; style
        // 2 to 5 pick their own drawables and any other value falls back to gray.
        addView(tabIv);

        if (imageUrls.size() > 1) {
            // Delay is 3000 ms plus 0 to 4999 ms, so the first slide starts between 3000 and 7999
            // ms after setup.
            long delayMillis = 3000 + new Random().nextInt(5000);
            postDelayed(this::startSlideshow, delayMillis);
        }
    }

    /**
     * 启动幻灯片动画
     */
    private void startSlideshow() {
        backView = new ImageView(getContext());
        backView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(backView, 1);
        // backView is parked one container width to the right, outside the visible area, where
        // slideTo expects the incoming view to start.
        backView.setX(container.getWidth());
        slideTo(frontView, backView, 0);
    }

    /**
     * 将当前 TouchView 移动出屏幕，并加载新图片，切换前置显示 nextView
     *
     * @param touchView 当前正在显示的 TouchView
     * @param nextView  需要滑入的下一个 TouchView
     */
    public final void slideTo(ImageView touchView, ImageView nextView, long delayMill) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        // The URL index wraps: with three URLs and currentIndex 2, (2 + 1) % 3 = 0 is loaded,
        // currentIndex becomes 3, and the next call picks index 1.
        String nextImgUrl = imageUrls.get((currentIndex + 1) % imageUrls.size());
        currentIndex++;

        int distance = container.getWidth();
        touchView.animate()
                .setStartDelay(delayMill)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .translationX(-distance)
                .withEndAction(() -> {
                    // The outgoing view is raised to the top and parked at the right edge, so next
                    // round it slides in over the view now showing.
                    container.bringChildToFront(touchView);
                    touchView.setX(distance);
                    // Roles swap and each later slide waits 3000 ms; the chain ends only when the
                    // context is null or its activity is finishing or destroyed.
                    slideTo(nextView, touchView, 3000);
                });
        nextView.animate()
                .setStartDelay(delayMill)
                .setDuration(250)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(0)
                .withStartAction(() -> loadImage(nextImgUrl, nextView));
    }

    private void loadImage(String url, ImageView touchView) {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }
        Glide.with(context).load(url).into(touchView);
    }
}
