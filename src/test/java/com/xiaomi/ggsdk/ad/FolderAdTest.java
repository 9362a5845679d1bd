/*
 * Drives FolderAd through the AdHost rule: the load against the test AdServer, the entry view put
 * in the container, its timed slideshow, and the grid overlay added to the window. Listener calls
 * land in host.events. Tests wait for loads with AdHost.await, which lets real threads finish.
 * They move the slideshow with AdHost.advance on the main looper's clock. The last test checks the
 * grid height rule at a fixed 1000dp screen height.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.FolderAdEntryView;
import com.xiaomi.ggsdk.ad.ui.FolderAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import model.MoreGameApp;

@RunWith(RobolectricTestRunner.class)
public class FolderAdTest {
    @Rule
    public final AdHost host = new AdHost();

    /**
     * The grid dialog is found as the decor view's last child, so this holds only while it is the
     * most recently added view.
     */
    private View overlay() {
        ViewGroup decor = (ViewGroup) host.activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test
    public void entryShowsNewAppsAndGridTapOpensTheLink() throws Exception {
        new FolderAd(host.activity, host.container, host.listener).loadAndShow();
        AdHost.await(() -> host.events.contains("present"));
        FolderAdEntryView entry = (FolderAdEntryView) host.container.getChildAt(0);
        // The default folder answer must give two apps, and the loop asserts that none of them is
        // the host app itself.
        assertEquals(2, entry.ads.size());
        for (MoreGameApp app : entry.ads) assertTrue(!app.packageName.equals(host.activity.getPackageName()));
        // the first slide after 6 s, the next one scheduled as it ends
        AdHost.advance(6500);
        assertEquals(2, entry.adIndex);

        // With two apps, tapping the entry opens the grid overlay instead of a link, unlike the
        // single-app test below.
        entry.getChildAt(0).performClick();
        View overlay = overlay();
        GridView grid = overlay.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second app. The started activity's data must be that app's url, and
        // the listener sees click but no dismiss.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(entry.ads.get(1).url, shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("loaded", "present", "click"), host.events);
        // Within 300 ms of looper time after the tap, the overlay must be detached from the
        // window.
        AdHost.advance(300);
        assertNull(overlay.getParent());
        // resumed from the image on screen once the overlay is gone
        assertEquals(3, entry.adIndex);
        // Another 6.5 s moves the slideshow one step, from 3 to 4, so it keeps running after the
        // overlay closes.
        AdHost.advance(6500);
        assertEquals(4, entry.adIndex);
    }

    @Test
    public void allInstalledAppsFailTheLoad() throws Exception {
        // Both packages are marked installed in the shadow PackageManager. No offered app is then
        // new, so load reports this exact failure message instead of loaded.
        for (String name : new String[]{"com.example.farm", "com.example.racer"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(host.activity.getPackageManager()).installPackage(info);
        }
        new FolderAd(host.activity, host.container, host.listener).load();
        AdHost.await(() -> !host.events.isEmpty());
        assertEquals(List.of("failed no new app!"), host.events);
    }

    @Test
    public void singleNewAppOpensItsLinkFromTheEntry() throws Exception {
        // The icon URL is built from the same ggsdk.api.base property the other tests use for
        // image paths, and serves as both icon and image.
        String icon = System.getProperty("ggsdk.api.base") + "/img/icon_1.png";
        host.server.answers.put("/ad/folder", "{\"code\":0,\"data\":[{\"packageName\":\"com.example.farm\",\"url\":\"https://"
                + "example.org/farm\",\"iconUrl\":\"" + icon + "\",\"imageUrl\":\"" + icon + "\"}]}");
        new FolderAd(host.activity, host.container, host.listener).loadAndShow();
        AdHost.await(() -> host.events.contains("present"));
        ((FolderAdEntryView) host.container.getChildAt(0)).getChildAt(0).performClick();
        // With a single app, tapping the entry opens its link directly and shows no grid overlay.
        assertEquals("https://example.org/farm", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("loaded", "present", "click"), host.events);
    }

    /**
     * Opens the folder dialog with apps empty MoreGameApp entries and a null third argument. It
     * then returns the grid height that showFolderDialog set on the layout params.
     */
    private int gridHeight(int apps) {
        List<MoreGameApp> ads = new ArrayList<>();
        for (int i = 0; i < apps; i++) ads.add(new MoreGameApp());
        new FolderAdView(host.activity).showFolderDialog(host.activity, ads, null);
        return overlay().findViewById(R.id.gridView).getLayoutParams().height;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void gridHeightFitsItsRowsAndShowsHalfARowMore() {
        Resources res = host.activity.getResources();
        // Rebuilds the expected sizes from dimension resources. One cell is the 80dp value, plus
        // the 13sp value times 1.4, plus 4dp. The title block is the 23sp value times 1.4, plus
        // 28dp, plus twice 33dp.
        float cell = (float) (res.getDimension(R.dimen.mi_gg_dp_80) + res.getDimension(R.dimen.mi_gg_text_size_sp_13) * 1.4
                + res.getDimension(R.dimen.mi_gg_dp_4));
        float title = (float) (res.getDimension(R.dimen.mi_gg_text_size_sp_23) * 1.4 + res.getDimension(R.dimen.mi_gg_dp_28)
                + res.getDimension(R.dimen.mi_gg_dp_33) * 2);
        float gap = res.getDimension(R.dimen.mi_gg_dp_13);
        int decor = host.activity.getWindow().getDecorView().getHeight();
        // Counts the whole rows that fit below the title while two cells are held back, capped at
        // 5. For example, decor 2000, title 300 and cell 200 give (2000 - 300 - 400) / 200 = 6,
        // which is capped to 5.
        int available = Math.min((int) (decor - title - 2 * cell) / (int) cell, 5);
        assertTrue("decor " + decor, available >= 2);
        // three apps to a row
        assertEquals((int) (cell * 1), gridHeight(3));
        // Four apps need two rows, so the height is two cells plus one 13dp gap between them.
        assertEquals((int) (cell * 2 + gap), gridHeight(4));
        // more rows than fit: the rows that fit and half of the next
        assertEquals((int) ((available + 0.5f) * cell + gap * (available - 1)), gridHeight(3 * available + 1));
    }
}
