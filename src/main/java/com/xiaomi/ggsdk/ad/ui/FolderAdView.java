/*
 * Builds a full-window overlay inside the activity's decor view that lists ads in a grid and fades
 * in and out. showFolderDialog sizes the grid from the window height and fixed dimension
 * resources, fills it through FolderGridAdapter and wires up item taps. Tapping an item opens its
 * link, reports a click, calls the caller's listener and then dismisses the overlay. Tapping the
 * backdrop only dismisses. Dismissal fades the overlay out, removes it from its parent and then
 * calls the DismissListener set on this instance, which is the only state shared between showing
 * and dismissing.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.MoreGameApp;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import stats.AdTracker;

import java.lang.ref.WeakReference;
import java.util.List;

import util.AdJumpHelper;

/**
 * 更多游戏弹出层，以gridView展示
 */
public class FolderAdView extends FrameLayout {

    /**
     * Ads are counted three to a row when working out how many grid rows are needed.
     */
    private static final int NINE_GRID = 3;
    /**
     * Upper bound on visible rows, however tall the window is.
     */
    private static final int MAX_LINES = 5;

    @Nullable
    public DismissListener dismissListener;


    public FolderAdView(Context context) {
        super(context);
    }

    public FolderAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void showFolderDialog(final Activity activity,
                                       final List<MoreGameApp> ads,
                                       final View.OnClickListener listener) {
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

        // Both heights are in pixels. Each text size is multiplied by 1.4 to approximate the
        // height of a line of that text, and the other terms are fixed spacings.
        final float cellHeight = (float) (activity.getResources().getDimension(R.dimen.mi_gg_dp_80)
                + activity.getResources().getDimension(R.dimen.mi_gg_text_size_sp_13) * 1.4
                + activity.getResources().getDimension(R.dimen.mi_gg_dp_4));
        final float titleHeight = (float) (activity.getResources().getDimension(R.dimen.mi_gg_text_size_sp_23) * 1.4
                + (activity.getResources().getDimension(R.dimen.mi_gg_dp_28)
                + activity.getResources().getDimension(R.dimen.mi_gg_dp_33) * 2.0F));

        // The difference is truncated to int before dividing by the truncated cell height, so the
        // result is a whole number of rows, with two cells of space held back besides the title.
        // It relies on the decor view already being laid out, since its height drives the row
        // count.
        final int availableLines = (int) (decorView.getHeight() - titleHeight - 2.0F * cellHeight) / (int) cellHeight;
        final int actualAvailableLines = Math.min(availableLines, MAX_LINES);

        final RelativeLayout dialogView = (RelativeLayout) View.inflate(
                activity,
                R.layout.mi_gg_folder_ad,
                null
        );
        // A tap on the backdrop that no child handles dismisses the overlay.
        dialogView.setOnClickListener(v -> dismissView(v));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        dialogView.setLayoutParams(params);
        decorView.addView(dialogView);

        // Starts invisible and fades to full opacity over 250 ms at the end of this method.
        dialogView.setAlpha(0.f);
        dialogView.setVisibility(View.VISIBLE);

        final GridView gridView = dialogView.findViewById(R.id.gridView);

        final LinearLayout.LayoutParams gvParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();

        // Rounds up. For example, 7 ads need (7 + 2) / 3 = 3 rows.
        final int numberOfLines = (ads.size() + NINE_GRID - 1 ) / NINE_GRID;
        final int preferredNumberOfLines = numberOfLines > actualAvailableLines ? actualAvailableLines : numberOfLines;
        // 行数超出时多露出半行
        float gridHeight = (preferredNumberOfLines + (numberOfLines > actualAvailableLines ? 0.5F : 0.0F)) * cellHeight;
        // Adds one mi_gg_dp_13 spacing per gap between shown rows. For example, 14 ads make 5
        // rows; with 4 rows available, the grid is 4.5 cells tall plus three spacings.
        gridHeight += activity.getResources().getDimension(R.dimen.mi_gg_dp_13) * (preferredNumberOfLines - 1);
        gvParams.height = (int) gridHeight;

        gridView.setAdapter(new FolderGridAdapter(activity, ads));

        // Held weakly so the grid's click listener does not keep the overlay or the activity
        // alive.
        final WeakReference<View> dialogViewWeakReference = new WeakReference<View>(dialogView);
        final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(activityWeakReference, ads, listener, dialogViewWeakReference, parent, view, position, id));

        dialogView.animate().alpha(1.f).setDuration(250);
    }

    private void onItemClicked(WeakReference<Activity> activityWeakReference, List<MoreGameApp> ads, View.OnClickListener listener, WeakReference<View> dialogViewWeakReference, AdapterView parent, View view, int position, long id) {
        // If the activity was collected, the jump and the click report are skipped, but the
        // caller's listener still runs and the overlay is still dismissed if it exists.
        Activity activity = activityWeakReference.get();
        if (activity != null) {
            // position indexes ads directly because the adapter shows exactly one cell per ad, in
            // list order.
            MoreGameApp ad = ads.get(position);
            AdJumpHelper.jump(activity, ad.url);
            AdTracker.track("Ad_Moregame_Click", AdTracker.paramsForApp(ad));
        }
        if (listener != null) {
            // The listener is passed null rather than the tapped cell.
            listener.onClick(null);
        }
        final View dialog = dialogViewWeakReference.get();
        if (dialog == null) {
            return;
        }
        dismissView(dialog);
    }

    private void dismissView(final View dialogView) {
        // Uses whatever listener is set on this instance when the tap happens, not the one set
        // when the overlay was shown.
        fadeOutAndRemove(dialogView, this.dismissListener);
    }

    /**
     * Static so any view can be faded and detached the same way. The view is removed and the
     * listener called from the end callback of the 250 ms fade, not right away.
     */
    public static void fadeOutAndRemove(@Nullable final View viewToFadeOut, final DismissListener listener) {
        if (viewToFadeOut == null) {
            return;
        }
        viewToFadeOut.animate().alpha(0f)
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The parent is read when the fade ends, so a view already detached by
                        // then is skipped and only the listener is called.
                        final ViewGroup parent = (ViewGroup) viewToFadeOut.getParent();
                        if (parent != null) {
                            parent.removeView(viewToFadeOut);
                        }

                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {

                    }
                });
    }

    /**
     * 更多游戏对应的gridView adapter
     */
    public static final class FolderGridAdapter extends BaseAdapter {

        @NonNull
        public final List<MoreGameApp> ads;

        @NonNull
        public final Context context;

        public FolderGridAdapter(@NonNull final Context context, @NonNull final List<MoreGameApp> ads) {
            this.ads = ads;
            this.context = context;
        }

        @Override
        public final int getCount() {
            return ads.size();
        }

        @Override
        public final Object getItem(final int position) {
            // No item objects are exposed, so callers look ads up by position themselves.
            return null;
        }

        @Override
        public final long getItemId(final int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            final MoreGameApp folderCellModel = ads.get(position);
            View resultView = convertView;

            // Inflates a cell and tags it with a holder only when there is nothing to recycle.
            // Recycled cells reuse their holder, and both kinds get the icon and title rebound
            // below.
            if (resultView == null) {
                resultView = LayoutInflater.from(context).inflate(R.layout.mi_gg_folder_grid_cell, null);
                final ImageView imageView = resultView.findViewById(R.id.icon);
                final TextView folderTextView = resultView.findViewById(R.id.name);
                final GridCellHolder holder = new GridCellHolder(folderTextView, imageView);
                resultView.setTag(holder);
            }
            final GridCellHolder gridCellHolder = (GridCellHolder) resultView.getTag();
            // Every bind starts a new Glide load into the same ImageView, which replaces any load
            // still pending for a recycled cell.
            Glide.with(context).load(folderCellModel.iconUrl).into(gridCellHolder.icon);
            gridCellHolder.title.setText(folderCellModel.title);
            return resultView;
        }

        /**
         * Caches a cell's title and icon views in its tag so recycling skips findViewById.
         */
        public static final class GridCellHolder {
            @NonNull
            public final TextView title;

            @NonNull
            public final ImageView icon;

            public GridCellHolder(@NonNull final TextView title, @NonNull final ImageView icon) {
                this.title = title;
                this.icon = icon;
            }
        }
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Implemented by the owner of a FolderAdView to learn when the overlay has faded out and been
     * removed.
     */
    public interface DismissListener {

        // 弹出层消失后回调
        void onDismiss();
    }
}
