/*
 * Checks how AspectRatioImageView sizes a 160x90 drawable under its adjust setting and a
 * ratio-view cap. measure builds a 400x400 container with id tracks and gives the view ratios 0.5
 * and 0.25, so that container caps it at 200 by 100. It also adds 5 pixels of padding on each side
 * and measures with AT_MOST 600 in both directions. Each test then compares the resulting
 * dimensions.
 */
package com.lorralio.nadirjardi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static int[] measure(String adjust) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout capping = new FrameLayout(activity);
        // This is the id that ratioViewId names below, which makes this layout the ancestor whose
        // size the ratios scale.
        capping.setId(R.id.tracks);
        FrameLayout inner = new FrameLayout(activity);
        // The inner parent is larger than the capping layout, so the expected sizes show that the
        // cap comes from the tracks ancestor and not from the direct parent.
        capping.addView(inner, new FrameLayout.LayoutParams(800, 800));
        activity.setContentView(capping, new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.ratioViewId, "@id/tracks")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        view.setImageResource(R.drawable.header);
        view.setPadding(5, 0, 5, 0);
        inner.addView(view);
        // 600 exceeds the 200 by 100 cap in both directions, so the cap and not the spec decides
        // the size.
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void ancestorCapsTheSpaceByTheRatios() {
        // The 160x90 drawable in at most 200-10 by 100: scaled by 100/90.
        assertEquals(188, measure("width|height")[0]);
        assertEquals(100, measure("width|height")[1]);
        // Width alone: the height follows the width spec, which the cap shrank to 190.
        assertEquals(107, measure("width")[1]);
        // Height alone: the width follows the capped height of 100.
        assertEquals(178 + 10, measure("height")[0]);
    }

    @Test
    public void unspecifiedHeightLeavesTheScaleToTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No ratioViewId is given here, so only the measure specs constrain the size.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        view.setImageResource(R.drawable.header);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is exactly 320 and the height is unbounded: 90 × 320 / 160 = 180.
        assertEquals(180, view.getMeasuredHeight());
    }
}
