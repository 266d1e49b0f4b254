/*
 * Sizes an ImageView from its drawable's intrinsic width and height while it is measured. The
 * constructor reads, from styled attributes, which axes to adjust, an optional ancestor id and two
 * ratios. onMeasure first narrows the available content width and height to a fraction of that
 * ancestor's size. It then swaps one or both measure specs for EXACTLY specs that keep the
 * drawable's aspect ratio, and hands them to ImageView. When no drawable, no adjust bit or no
 * valid intrinsic size applies, the incoming specs pass through unchanged.
 */
package com.garvovik.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which sizes itself to its drawable's aspect ratio, optionally bounded
 * by a fraction of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	/**
	 * Fraction of the ancestor's width used as an upper bound; defaults to 1, and the ancestor is
	 * only consulted when this or heightRatio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: 1 adjusts width, 2 adjusts height, 3 both.
		adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no bounding ancestor.
		parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// All attribute reads must happen before recycle, since the TypedArray cannot be used
		// afterwards.
		ta.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int xPadding = getPaddingLeft() + getPaddingRight();
		int yPadding = getPaddingTop() + getPaddingBottom();
		// The spec size is used whatever its mode, minus horizontal padding, giving the content
		// width the image may take.
		double maxDimension = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double maxHeightDimension = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		View parent = null;
		if (parentViewId != View.NO_ID) {
			if (widthRatio != 1 || heightRatio != 1) {
				// Walks up the parent chain until a view with parentViewId is found or the chain
				// ends in null.
				parent = (View) getParent();
				while (parent != null) {
					if (parent.getId() == parentViewId) {
						break;
					}
					parent = (View) parent.getParent();
				}
				if (parent != null) {
					final ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// An explicit positive layout width wins; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the parent's measured width is used instead. Example:
						// measured 1000, widthRatio 0.5, padding 20 gives a bound of 480.
						double parentWidth = lp.width > 0 ? lp.width : parent
								.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio - xPadding;
						double parentHeight = (lp.height > 0 ? lp.height : parent
								.getMeasuredHeight())
								* heightRatio - yPadding;
						// The ancestor bound can only tighten the available size, and is ignored
						// when it is not positive.
						if (parentWidth > 0 && maxDimension > parentWidth) {
							maxDimension = parentWidth;
						}
						if (parentHeight > 0 && maxHeightDimension > parentHeight) {
							maxHeightDimension = parentHeight;
						}
					}
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double nativeWidth = drawable.getIntrinsicWidth();
				double nativeHeight = drawable.getIntrinsicHeight();

				// We ignore the drawable's specified dimensions if they
				// are invalid.
				if (nativeWidth > 0.0 && nativeHeight > 0.0) {
					// These locals shadow the ratio fields. Example: bounds 480 by 800 and
					// drawable 200 by 100 give ratios 2.4 and 8; scaling by 2.4 yields 480 by 240.
					double widthRatio = Math.abs(maxDimension / nativeWidth);
					double heightRatio = Math.abs(maxHeightDimension / nativeHeight);

					// Scale by the smaller ratio so the image fits both bounds.
					if (widthRatio < heightRatio) {
						nativeWidth *= widthRatio;
						nativeHeight *= widthRatio;
					} else {
						nativeWidth *= heightRatio;
						nativeHeight *= heightRatio;
					}

					// Prepare the final result dimensions.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							((int) (nativeWidth + 0.5)) + xPadding,
							MeasureSpec.EXACTLY);
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the spec covers the whole view.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							((int) (nativeHeight + 0.5)) + yPadding,
							MeasureSpec.EXACTLY);
				}
				// Reached with the original specs when either intrinsic dimension is not positive.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth) {
				double nativeWidth = drawable.getIntrinsicWidth();

				if (nativeWidth > 0.0) {
					double nativeHeight = drawable.getIntrinsicHeight();
					// Width stays as offered and height follows the drawable's ratio: 480
					// available with a 200 by 100 drawable gives 240.
					nativeHeight = maxDimension * nativeHeight / nativeWidth;

					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							((int) (nativeHeight + 0.5)) + yPadding,
							MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				double nativeHeight = drawable.getIntrinsicHeight();

				if (nativeHeight > 0.0) {
					double nativeWidth = drawable.getIntrinsicWidth();
					// Mirror of the width case: 300 available height with a 200 by 100 drawable
					// gives a width of 600.
					nativeWidth = maxHeightDimension * nativeWidth / nativeHeight;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							((int) (nativeWidth + 0.5)) + xPadding,
							MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
