/*
 * Checks how AspectRatioImageView sizes a 200x100 drawable. measure builds the view from the given
 * attributes, puts it in a 1000x1000 frame whose id is android.R.id.content, and measures it with
 * the given width spec and at most 1000 in height.
 */
package com.garvovik.songs.ikhits;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The ancestor has fixed 1000x1000 layout params and the id that the first test's parentView
	 * attribute names. The view is added to it before measure, so the ancestor is already in the
	 * view's parent chain when the view is measured.
	 */
	private AspectRatioImageView measure(Robolectric.AttributeSetBuilder attrs, int widthSpec) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		ancestor.addView(view);
		view.measure(widthSpec, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void fitsTheDrawableInTheFractionOfTheAncestor() {
		// 1000 * 0.5 wide and 1000 * 0.2 high bound a 200x100 drawable to 400x200.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "both").addAttribute(R.attr.heightRatio, "0.2")
				.addAttribute(R.attr.parentView, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5"),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void adjustingTheWidthKeepsItAndFollowsTheAspectInHeight() {
		// Adjusting only the width keeps the exact 300, and the height follows the drawable's
		// aspect: 300 * 100 / 200 = 150.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width"),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
