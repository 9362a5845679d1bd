/*
 * Shows a small card that cycles ad icons and, when tapped, opens either the ad link or a grid
 * overlay. bindAds inflates the card and loads the first icon. When there are two or more ads, it
 * schedules the slideshow to start after six seconds. Each cycle in animateSlides slides the
 * visible image left while the other image slides in with the next icon. The outgoing slide's end
 * action parks that image on the right and starts the next cycle, so the two image views keep
 * swapping roles. Tapping with several ads cancels both animators and the pending start while the
 * overlay is up, and resumeSlideshow restarts the loop once the overlay is dismissed.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import model.MoreGameApp;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import stats.AdTracker;

import java.util.List;
import java.util.Map;

import util.AdJumpHelper;

/**
 * 更多游戏入口视图，广告轮播器
 */
public class FolderAdEntryView extends FrameLayout {

    /**
     * Set by bindAds and read by animateSlides to pick the next icon, so it must be non-empty
     * before any slide runs.
     */
    @Nullable
    public List<MoreGameApp> ads;

    /**
     * After each step, adIndex modulo the ad count is the index of the icon being slid in.
     */
    public int adIndex;

    @Nullable
    public ImageView imageView1, imageView2;

    @Nullable
    public ViewGroup imageContainer;

    /**
     * Both animators are replaced on every cycle, so these always refer to the latest slide.
     */
    @Nullable
    public ViewPropertyAnimator firstAnimator;

    @Nullable
    public ViewPropertyAnimator secondAnimator;

    private final Runnable startSlideshowTask = this::startSlideshow;


    public FolderAdEntryView(Context context) {
        super(context);
    }

    public FolderAdEntryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderAdEntryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void bindAds(@NonNull final Activity activity,
                              @NonNull final List<MoreGameApp> ads,
                              @Nullable final OnClickListener listener) {
        this.ads = ads;

        final CardView view = (CardView) inflate(
                getContext(),
                R.layout.mi_gg_folder_ad_entry,
                null
        );
        imageView1 = view.findViewById(R.id.image_view_1);
        imageView2 = view.findViewById(R.id.image_view_2);
        imageContainer = view.findViewById(R.id.image_container);
        addView(view);

        // Requires this view to already have layout params, since the width is written into them
        // directly rather than set anew.
        getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.mi_gg_dp_64);
        final Map ggInfo = AdTracker.buildParams(ads);
        view.setOnClickListener(clicked -> onEntryClicked(ads, activity, listener, ggInfo, clicked));
        Glide.with(activity).load(ads.get(0).iconUrl).into(imageView1);

        // With one ad nothing rotates, so the view event is tracked at once. With several ads it
        // is tracked when the overlay opens instead.
        if (ads.size() > 1) {
            postDelayed(startSlideshowTask, 6000);
        } else {
            AdTracker.track("Ad_Moregame_View", ggInfo);
        }
    }

    private void startSlideshow() {
        // imageView2 starts just off the right edge of the container. The first cycle has no delay
        // because bindAds already waited six seconds.
        imageView2.setX(imageContainer.getWidth());
        animateSlides(imageView1, imageView2, 0);
    }

    private void slideImages(final ImageView inView,
                             final int outSlide,
                             final ImageView outView) {
        // Here inView is the image that just slid out. It goes to the front and is parked on the
        // right so it can be the next incoming slide, and the two roles swap for the next cycle.
        imageContainer.bringChildToFront(inView);
        inView.setX(outSlide);
        animateSlides(outView, inView, 6000);
    }

    // 弹出层关闭后，从当前显示的图片继续轮播
    public static void resumeSlideshow(final FolderAdEntryView entryView) {
        final ImageView outView;
        // After a cycle the visible image sits at the left and the parked one at container width,
        // so the smaller x marks the image to slide out.
        if (entryView.imageView1.getX() > entryView.imageView2.getX()) {
            outView = entryView.imageView2;
        } else {
            outView = entryView.imageView1;
        }
        entryView.animateSlides(outView,
                outView == entryView.imageView1 ? entryView.imageView2 : entryView.imageView1,
                6000);
    }

    public final void animateSlides(final ImageView outView,
                                    final ImageView inView,
                                    final long delay) {

        if (getContext() == null) {
            return;
        }

        // Returning here schedules no end action, so the loop stops for good while the Activity is
        // going away.
        if (getContext() instanceof Activity) {
            final Activity activity = (Activity) getContext();
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        // For example, with three ads, adIndex values 0, 1, 2, 3 load icons 1, 2, 0, 1, following
        // the first icon that bindAds showed.
        final String iconUrl = ads.get((adIndex + 1) % ads.size()).iconUrl;
        adIndex++;

        final int outSlide = imageContainer.getWidth();

        // Slides out the current image
        firstAnimator = outView.animate().setStartDelay(delay).setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .translationX(-outSlide)
                .withEndAction(() -> slideImages(outView, outSlide, inView));

        // Slides in the next image
        secondAnimator = inView.animate().setStartDelay(delay).setDuration(250)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(0)
                .withStartAction(() -> loadImage(iconUrl, inView));
    }

    private void onEntryClicked(final List<MoreGameApp> ads,
                                final Activity activity,
                                final @Nullable OnClickListener listener,
                                final Map ggInfo,
                                final View view) {
        // 跳转
        if (ads.size() > 1) {
            // folderAd is never attached to a parent. It builds the overlay inside the activity's
            // window and holds the dismiss callback.
            final FolderAdView folderAd = new FolderAdView(activity);
            folderAd.setOnDismissListener(new FolderAdView.DismissListener() {
                @Override
                public void onDismiss() {
                    resumeSlideshow(FolderAdEntryView.this);
                }
            });

            // Cancelling keeps withEndAction from running, so the loop stops while the overlay is
            // shown; a slideshow not started yet is left to resumeSlideshow.
            removeCallbacks(startSlideshowTask);
            if (firstAnimator != null) {
                firstAnimator.cancel();
                firstAnimator = null;
            }
            if (secondAnimator != null) {
                secondAnimator.cancel();
                secondAnimator = null;
            }
            folderAd.showFolderDialog(activity, ads, listener);
            AdTracker.track("Ad_Moregame_View", ggInfo);
        } else if (ads.size() == 1) {
            // The listener is passed null instead of the clicked view.
            AdJumpHelper.jump(activity, ads.get(0).url);
            if (listener != null) {
                listener.onClick(null);
            }
            AdTracker.track("Ad_Moregame_Click", ggInfo);
        }
    }

    /**
     * Loads unless the context is a destroyed or finishing Activity. Then the slide moves with
     * whatever image it already holds.
     */
    private void loadImage(final String iconUrl, final ImageView inView) {
        final Context context = getContext();
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }
        Glide.with(context).load(iconUrl).into(inView);
    }
}
