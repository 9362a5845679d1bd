/*
 * Builds one page of an ad from the AdModel given to newInstance. The item at mIndex supplies the
 * apps, and each one is inflated as a grid cell whose icon Glide loads from the file AdDownloader
 * cached for mType. Tapping a cell opens the app's link through AdJumpHelper and logs an
 * Ad_Icons_Click event; the close view calls the listener's onBackPressed.
 */
package com.xiaomi.ggsdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import model.AdItem;
import model.AdModel;
import model.MoreGameApp;
import stats.AdTracker;
import util.AdDownloader;
import util.AdJumpHelper;

/**
 * Shows one item of an ad: its apps' icons, from the cached files, and titles. A tap on an app
 * opens its link; the close control hands back to the listener.
 */
public class AdFragment extends Fragment {
    private AdModel mAd;
    private int mIndex;
    private String mType;
    private int mStyle;
    private Listener mListener;

    public interface Listener {
        void onBackPressed();
    }

    /**
     * Arguments are set directly on the instance's fields. mStyle 3 selects the vertical column;
     * any other value gives a horizontal row.
     */
    public static AdFragment newInstance(AdModel ad, int index, String type, int style, Listener listener) {
        AdFragment fragment = new AdFragment();
        fragment.mAd = ad;
        fragment.mIndex = index;
        fragment.mType = type;
        fragment.mStyle = style;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mi_gg_fragment_ad, container, false);
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (mListener != null) mListener.onBackPressed();
        });
        LinearLayout apps = root.findViewById(R.id.apps);
        // an interstitial lays its apps out in a column, an icon ad in a row
        apps.setOrientation(mStyle == 3 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // A missing ad or out-of-range index shows no apps while close still works; with three
        // items, index 3 ends here.
        if (mAd == null || mIndex < 0 || mIndex >= mAd.items.size()) {
            return root;
        }
        AdItem item = mAd.items.get(mIndex);
        for (MoreGameApp app : item.apps) {
            View cell = inflater.inflate(R.layout.mi_gg_folder_grid_cell, apps, false);
            ImageView icon = cell.findViewById(R.id.icon);
            // A null cacheKey and this type reach the same file that downloadAd(Context, String,
            // AdModel) wrote, because both build the name from the icon URL alone.
            Glide.with(this).load(AdDownloader.getCacheFile(inflater.getContext(), mType, null, app.iconUrl)).into(icon);
            ((TextView) cell.findViewById(R.id.name)).setText(app.title);
            cell.setOnClickListener(v -> {
                AdJumpHelper.jump(v.getContext(), app.url);
                // The event carries only this app's package name.
                AdTracker.track("Ad_Icons_Click", AdTracker.paramsForApp(app));
            });
            apps.addView(cell);
        }
        return root;
    }
}
