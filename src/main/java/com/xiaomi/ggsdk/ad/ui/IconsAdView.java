/*
 * Shows a horizontally scrolling row of icon ads over a background frame image read from a local
 * cache file. showIconsAd inflates the layout, plugs the given AdFragment in as the RecyclerView
 * adapter and attaches an ExposureTracker that reports each item once per visible stretch. Once
 * the frame image view has its first layout, a one-time callback sets the background, fits its
 * height to the image's aspect ratio and adds item spacing computed from the measured width. Any
 * exception during setup is logged and leaves the view without its content.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.AdFragment;

import c.AdItem;
import c.AdModel;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import d.AdTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import k.AdDownloader;
import k.BitmapDrawables;
import k.ExposureTracker;
import k.Logger;

/**
 * 横向滚动的icon广告列表
 */
public final class IconsAdView extends FrameLayout {

    public IconsAdView(final Context context) {
        super(context);
    }

    public IconsAdView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsAdView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void showIconsAd(final AdModel adConfig, final AdFragment fragment) {

        final Context context = getContext();

        if (context == null) {
            return;
        }

        // The deferred layout callback reaches the context and the views only through weak
        // references, so it gives up instead of holding them once they are gone.
        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);

        try {
            final RelativeLayout layout = (RelativeLayout) inflate(
                    context,
                    R.layout.mi_gg_icons_ad,
                    null
            );
            final ImageView bgFrameView = (ImageView) layout.findViewById(R.id.bg_frame_view);
            final RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
            final File file = AdDownloader.getCacheFile(
                    getContext(),
                    "icons_ad",
                    adConfig.cacheKey,
                    adConfig.fileName
            );

            // A name ending in .9.png selects the stretchable nine-patch path, and any other file
            // is drawn as a plain image.
            final boolean isNinePatch = adConfig.fileName.endsWith(".9.png");
            final WeakReference<ImageView> bgFrameViewWeakReference = new WeakReference<>(bgFrameView);
            final WeakReference<RecyclerView> recyclerViewWeakReference = new WeakReference<>(recyclerView);

            bgFrameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    final ImageView bgFrameView = bgFrameViewWeakReference.get();
                    if (bgFrameView == null) {
                        return;
                    }
                    // Removed at once so the decoration runs a single time rather than on every
                    // later layout pass. The work is posted so it runs later, outside the layout
                    // callback.
                    bgFrameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    bgFrameView.post(() -> decorate(contextWeakReference, bgFrameView, isNinePatch, file, recyclerViewWeakReference));
                }

                private void decorate(
                        final WeakReference<Context> contextWeakReference,
                        final ImageView bgFrameView,
                        final boolean isNinePatch,
                        final File file,
                        final WeakReference<RecyclerView> recyclerViewWeakReference
                ) {
                    final Context context = contextWeakReference.get();
                    if (context == null) {
                        return;
                    }

                    // Measured width of the frame. Zero means it was not measured, and both sizing
                    // steps below are then skipped.
                    final int width = bgFrameView.getMeasuredWidth();

                    if (isNinePatch) {
                        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // The decoded bitmap becomes a nine-patch background so it stretches with
                        // the view, and no height is computed in this case.
                        bgFrameView.setBackground(BitmapDrawables.ninePatch(getResources(), bitmap));

                    } else {
                        final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());

                        // A file that cannot be decoded leaves the frame without an image, but
                        // spacing is still applied below.
                        if (drawable != null) {
                            final int imageHeight = drawable.getIntrinsicHeight();
                            final int imageWidth = drawable.getIntrinsicWidth();
                            if (imageWidth > 0 && width > 0) {
                                final ViewGroup.LayoutParams lp = bgFrameView.getLayoutParams();
                                // Keeps the image's aspect ratio at the view's width. For example,
                                // a 1080×300 image in a 720 px wide view gets 720 × 300 / 1080 =
                                // 200 px.
                                lp.height = (int) ((imageHeight * 1.0) * width / imageWidth);
                                bgFrameView.setLayoutParams(lp);
                            }
                            Glide.with(context).load(file).into(bgFrameView);
                        }
                    }

                    final RecyclerView recyclerView = recyclerViewWeakReference.get();
                    if (width > 0 && recyclerView != null) {
                        // The width left after two mi_gg_dp_18 edges and four mi_gg_dp_66 slots is
                        // split into three gaps. Each gap is one item's right offset plus the next
                        // item's left offset, hence the halving. For example, at one pixel per dp,
                        // a width of 400 gives (400 − 300) / 3 / 2 = 16.
                        final int margin = recyclerView.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_18) * 2
                                + recyclerView.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_66) * 4;
                        int dp = (int) ((width - margin) / 3 / 2.);
                        // A frame narrower than the margin falls back to a fixed mi_gg_dp_10
                        // spacing.
                        if (dp < 0) {
                            dp = recyclerView.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_10);
                        }
                        // Added only once, since the layout listener removes itself before this
                        // runs.
                        recyclerView.addItemDecoration(new IconSpacingDecoration(dp));
                    }
                }
            });

            final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // AdFragment is used directly as the RecyclerView adapter.
            recyclerView.setAdapter(fragment);

            final ExposureTracker exposureTracker = new ExposureTracker();
            // Positions currently counted as seen, shared by every exposure callback of this view.
            final ArrayList<Integer> reportedItems = new ArrayList<>();
            exposureTracker.attach(recyclerView, (visible, index) -> updateExposure(reportedItems, adConfig, visible, index));

            this.addView(layout);

            final ViewGroup.LayoutParams lp = layout.getLayoutParams();
            // addView gave the layout FrameLayout's default params, which are then narrowed to
            // full width and content height.
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.width = LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(lp);
        } catch (Exception e) {
            Logger.logError((Object) e);
        }
    }

    /**
     * Reports an item only the first time it becomes visible, and forgets it once it is hidden so
     * it can be reported again when it reappears.
     */
    public static void updateExposure(
            final ArrayList<Integer> reportedItems,
            final AdModel adConfig,
            final boolean isVisible,
            final int position
    ) {
        if (isVisible) {
            if (!reportedItems.contains(position)) {
                // Marked before the lookup, so a position with no matching item is logged once and
                // not retried until it is hidden and shown again.
                reportedItems.add(position);
                AdItem adItem = null;
                try {
                    adItem = adConfig.items.get(position);
                } catch (Exception e) {
                    Logger.logError((Object) e);
                    return;
                }

                AdTracker.track("Ad_ICONS_Item_View", AdTracker.paramsForItem(adItem.adId, position, adItem.order));
            }
        } else {
            // The cast selects remove(Object), which drops the value rather than the element at
            // that index.
            reportedItems.remove((Integer) position);
        }
    }

    /**
     * Gives every item the same left and right offset, except the first item's left, which stays
     * at zero so the row starts flush.
     */
    public static final class IconSpacingDecoration extends RecyclerView.ItemDecoration {

        public final int spacing;
        public final int firstItemLeft;

        public IconSpacingDecoration(final int spacing) {
            this.spacing = spacing;
            this.firstItemLeft = 0;
        }

        @Override
        public final void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent,
                                         @NonNull final RecyclerView.State state) {

            outRect.left = outRect.right = spacing;
            outRect.top = 0;
            outRect.bottom = 0;

            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.left = firstItemLeft;
            }
        }
    }
}
