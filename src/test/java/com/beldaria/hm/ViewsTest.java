/*
 * Checks two custom views built from attribute sets made in code. AspectRatioImageView is measured
 * under several specs with a 100x50 picture and must keep its 2:1 ratio, filling either the
 * offered space or a share of a chosen ancestor's size. SlidingPanel must read its duration
 * attribute, fall back to a default without it, and hide itself when its fade ends. Private fields
 * are read by reflection.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AspectRatioImageView and SlidingPanel, built from XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView with the given aspectMatch and a 100x50 picture. */
    private AspectRatioImageView imageView(String match, String parentId) {
        // parentId names the ancestor whose size bounds the view; the ratios take half of its
        // width and a quarter of its height.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId)
                    .addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.heightRatio, "0.25");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        Bitmap picture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // Matching the bitmap density to the display keeps the drawable's intrinsic size at 100x50
        // rather than scaled.
        picture.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), picture));
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height) {
        // The height spec is always AT_MOST, so only the width mode varies between cases.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFitsItsPicture() {
        AspectRatioImageView both = imageView("width|height", null);
        // The 300-wide space sets the width; 300 × 50/100 gives the 150 height.
        measure(both, 300, MeasureSpec.AT_MOST, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("width", null);
        // With only the width matched, the exact 200 width gives 200 × 0.5 = 100 as height.
        measure(width, 200, MeasureSpec.EXACTLY, 300);
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // The ancestor (400x400) scaled by 0.5 and 0.25 caps the space to 200x100.
        AspectRatioImageView capped = imageView("width|height", "@id/recycler");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        // The 2:1 picture fits the 200x100 cap exactly, so it fills it.
        measure(capped, 400, MeasureSpec.AT_MOST, 400);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // No ancestor carries the id: the walk ends at the window's root.
        AspectRatioImageView unmatched = imageView("width|height", "@id/recycler");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        // With no cap found, the result matches the uncapped 300x150 case.
        measure(unmatched, 300, MeasureSpec.AT_MOST, 300);
        assertEquals(150, unmatched.getMeasuredHeight());

        // An unspecified height, as in a scroll view, leaves the width to set the size.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesAfterAnimating() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        // Without the attribute the panel falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));

        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        // The listener is called directly because no animation runs in the test; its end hook sets
        // the panel to GONE.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
