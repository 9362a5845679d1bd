/*
 * Tests SquareAdView, a slideshow of promo images with a border chosen by style, and
 * SquareGroupAdView, which lays its children out as squares in a row. The square helper adds the
 * view to the container at 200 by 200 pixels before calling setup. The border is read back from
 * the ImageView at child 1 through the resource that created its drawable.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.SquareAdView;
import com.xiaomi.ggsdk.ad.ui.SquareGroupAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareAdViewTest {
    @Rule
    public final AdHost host = new AdHost();

    private SquareAdView square(int style, List<String> urls) {
        SquareAdView view = new SquareAdView(host.activity);
        host.container.addView(view, new FrameLayout.LayoutParams(200, 200));
        view.setup(style, urls);
        return view;
    }

    /**
     * Child 1 is the border image, and Robolectric's drawable shadow reports which resource id
     * created it.
     */
    private static int border(SquareAdView view) {
        return shadowOf(((ImageView) view.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsFirstImageInStyleBorderAndSlides() throws Exception {
        String base = System.getProperty("ggsdk.api.base");
        SquareAdView view = square(4, List.of(base + "/img/promo_1.png", base + "/img/promo_2.png"));
        assertEquals(R.drawable.mi_gg_square_ad_border_blue, border(view));
        AdHost.await(() -> view.frontView.getDrawable() != null);
        // the first slide starts 3 to 8 s after setup
        AdHost.advance(8500);
        // After 8.5 s at least one slide has run: currentIndex has advanced and backView sits in
        // the view's container.
        assertTrue(view.currentIndex >= 1);
        assertEquals(view.container, view.backView.getParent());

        // The border depends on style alone, so a single image is enough for these two checks.
        assertEquals(R.drawable.mi_gg_square_ad_border_pink, border(square(2, List.of(base + "/img/promo_1.png"))));
        assertEquals(R.drawable.mi_gg_square_ad_border_gray, border(square(9, List.of(base + "/img/promo_1.png"))));
    }

    @Test
    public void slideLoadsTheNextImageInAContextThatWrapsTheActivity() throws Exception {
        String base = System.getProperty("ggsdk.api.base");
        // The view gets a themed wrapper instead of the activity itself. Loading the next image
        // must therefore work when the context only wraps the activity.
        SquareAdView view = new SquareAdView(new ContextThemeWrapper(host.activity, android.R.style.Theme_Material_Light));
        host.container.addView(view, new FrameLayout.LayoutParams(200, 200));
        view.setup(4, List.of(base + "/img/promo_1.png", base + "/img/promo_2.png"));
        // 8.5 s covers the 3 to 8 s start of the first slide.
        AdHost.advance(8500);
        // the slideshow never leaves the looper idle, so the load is awaited in steps of its clock
        long end = System.currentTimeMillis() + 10000;
        // Bounded by 10 s of wall time. Each step runs 50 ms of looper clock and then sleeps
        // briefly, so the background load can finish.
        while (view.backView.getDrawable() == null && System.currentTimeMillis() < end) {
            AdHost.advance(50);
            Thread.sleep(10);
        }
        assertNotNull(view.backView.getDrawable());
    }

    @Test
    public void groupLaysChildrenOutAsSquaresInARow() {
        SquareGroupAdView group = new SquareGroupAdView(host.activity);
        for (int i = 0; i < 3; i++) group.addView(new View(host.activity), new FrameLayout.LayoutParams(10, 10));
        // The row is exactly 1000 by 300, so each child becomes a 300 square whatever its 10 by 10
        // params. The 100 pixels left over make two gaps of 50, giving lefts 0, 350 and 700.
        group.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 1000, 300);
        for (int i = 0; i < 3; i++) {
            View child = group.getChildAt(i);
            assertEquals(i * 350, child.getLeft());
            assertEquals(300, child.getWidth());
            assertEquals(300, child.getHeight());
        }
    }
}
