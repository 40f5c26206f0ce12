/*
 * Robolectric tests measure an AspectRatioImageView holding a 200x100 drawable inside a
 * FrameLayout under different attribute sets. They also read a SlidingPanel's private duration
 * field through reflection, once with a duration given in XML and once without. Each test builds
 * its views on the activity held by its own test instance.
 */
package com.mivorio.dev842139.app997605;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	/**
	 * Builds a fresh parent and view for each call and returns {measuredWidth, measuredHeight}.
	 * parentSize only sets the parent's layout params, while the view itself is always measured
	 * against an exact 300x300.
	 */
	private int[] measure(AttributeSet attrs, int parentSize) {
		final FrameLayout parent = new FrameLayout(activity);
		// The parent takes android.R.id.custom so that a ratioView of "@android:id/custom"
		// resolves to it.
		parent.setId(android.R.id.custom);
		parent.setLayoutParams(new FrameLayout.LayoutParams(parentSize, parentSize));
		final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		final ShapeDrawable image = new ShapeDrawable();
		// The drawable's 200x100 size gives the 2:1 ratio that every expected number below is
		// derived from.
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		parent.addView(view);
		// Both specs are EXACTLY 300, so 300 is the largest each side can reach before adjustment
		// or a ratio bound narrows it.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableInsideItsBounds() {
		// 200x100 into 300x300: both sides adjusted gives 300x150, the width alone keeps 300 wide.
		assertEquals(300, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build(), 400)[0]);
		assertEquals(150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build(), 400)[1]);
		assertEquals(150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build(), 400)[1]);
		// The ancestor's 400 scaled by a ratio narrows the bound: height 400 * 0.125 = 50 gives 100x50,
		// width 400 * 0.25 = 100 gives 100x50 too.
		final int[] byHeight = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.ratioView, "@android:id/custom").addAttribute(R.attr.heightRatio, "0.125").build(), 400);
		assertEquals(100, byHeight[0]);
		assertEquals(50, byHeight[1]);
		final int[] byWidth = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.ratioView, "@android:id/custom").addAttribute(R.attr.widthRatio, "0.25").build(), 400);
		assertEquals(100, byWidth[0]);
		assertEquals(50, byWidth[1]);
	}

	@Test
	public void slidingPanelTakesItsDurationFromXmlOr300() throws Exception {
		// The field is private, so setAccessible must be called before getInt can read it.
		final Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		assertEquals(120, duration.getInt(new SlidingPanel(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build())));
		// An empty attribute set carries no duration, so the constructor falls back to 300.
		assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
	}
}
