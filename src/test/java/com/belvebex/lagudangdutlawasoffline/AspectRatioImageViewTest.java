/*
 * Checks that AspectRatioImageView, told to fit both width and height within a share of an
 * ancestor found by id, ends up with the share's size when the drawable already has the share's
 * proportions. The ancestor is a 400x400 FrameLayout, and the view is measured with exact
 * 400-pixel specs.
 */
package com.belvebex.lagudangdutlawasoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fitsDrawableInsideAncestorShare() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(app);
        // The id must match the "@id/recycler" given as ratioViewId, or the view has no ancestor
        // to take its share from.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Worked numbers: widthRatio 0.5 of the 400-pixel ancestor gives 200 and heightRatio 0.25
        // gives 100.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, "fitWidth|fitHeight")
                .addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Added before measure, so the ancestor is already the view's parent when the view is
        // measured.
        ancestor.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // box 400x400 capped to 200x100 by the ancestor share; the 2:1 image fills it
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
