/*
 * Sizes an ImageView so that it keeps its drawable's intrinsic aspect ratio. The constructor reads
 * from XML attributes which sides to adjust, an optional ancestor id and two ratios. onMeasure
 * turns the incoming spec sizes, minus padding, into maximum content sizes and may narrow them to
 * the matching ancestor's size times the ratios. It then passes EXACTLY specs built from the
 * drawable's proportions to ImageView.onMeasure. Without a drawable, with no adjust flags, or when
 * the drawable lacks the intrinsic size a case needs, ImageView measures with the original specs.
 */
package com.mivorio.dev842139.app997605;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally
 * bounded by the size of an ancestor view scaled by the given ratios.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int flags = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// The adjust attribute is a bit set: value 1 adjusts the width, 2 adjusts the height, and
		// 3 adjusts both.
		adjustWidth = (flags & 1) == 1;
		adjustHeight = (flags & 2) == 2;
		// A value of -1 means no ancestor bounds the size.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);
		int myPaddingW = getPaddingLeft() + getPaddingRight();
		int myPaddingH = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - myPaddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - myPaddingH;
		// The ancestor lookup is skipped when both ratios are 1, even if an ancestor id is given.
		if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walk up the ancestors to find the view whose size bounds this one.
			ViewParent parent = getParent();
			View ratioView = parent instanceof View ? (View) parent : null;
			while (ratioView != null) {
				if (ratioView.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size and is preferred. MATCH_PARENT
						// and WRAP_CONTENT are negative, so in those cases the ancestor's last
						// measured width is used instead; the height below follows the same rule.
						double parentWidth = lp.width > 0 ? (double) lp.width : ratioView.getMeasuredWidth();
						double w = parentWidth * widthRatio - myPaddingW;
						double h;
						if (lp.height > 0) {
							h = (double) lp.height * heightRatio - myPaddingH;
						} else {
							h = (double) ratioView.getMeasuredHeight() * heightRatio - myPaddingH;
						}
						
						// The ancestor can only shrink the bounds, and a non-positive result is
						// ignored. For example, lp.width 600, widthRatio 0.5 and padding 20 give w
						// = 280, which replaces a maxWidth of 400.
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				parent = ratioView.getParent();
				ratioView = parent instanceof View ? (View) parent : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();
					
				// A drawable with no intrinsic size reports -1, so the view falls back to
				// ImageView's own measuring.
				if (origW <= 0 || origH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double ratioW = Math.abs(maxWidth / origW);
					double ratioH = Math.abs(maxHeight / origH);
					// The smaller scale keeps both sides within bounds. For example, a 200x100
					// drawable with 280x300 bounds gives ratios 1.4 and 3.0, so the content is
					// 280x140 before padding is added back.
					double ratio = Math.min(ratioW, ratioH);
					// Adding 0.5 before truncating rounds positive values to the nearest pixel.
					int w = (int)(ratio * origW + 0.5) + myPaddingW;
					int h = (int)(ratio * origH + 0.5) + myPaddingH;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				double origW = d.getIntrinsicWidth();
				if (origW <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The width keeps the incoming spec, and the height is derived from maxWidth.
					// For example, maxWidth 300 and a 200x100 drawable give a height of 150 plus
					// the vertical padding.
					int h = (int)(maxWidth * (double) d.getIntrinsicHeight() / origW + 0.5) + myPaddingH;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				double origH = d.getIntrinsicHeight();
				if (origH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// This mirrors the width case: the width is derived from maxHeight, and the
					// height spec is passed through unchanged.
					int w = (int)(maxHeight * (double) d.getIntrinsicWidth() / origH + 0.5) + myPaddingW;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
}
