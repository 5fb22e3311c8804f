/*
 * An ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads adjustment flags, an ancestor id and two
 * ratios from styled attributes. onMeasure then takes the space offered minus padding, and may
 * narrow it using the ancestor's layout size or measured size times the ratios. Depending on which
 * flags are set, it hands the parent class EXACTLY specs built from the drawable's intrinsic size,
 * or the specs it was given.
 */
package com.BelvoBex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	final private boolean adjustWidth, adjustHeight;
	final private int parentViewId;
	final private double widthRatio;
	final private double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The integer at styleable index 0 is a bit set: bit value 1 enables width adjustment and
		// bit value 2 enables height adjustment, so 3 enables both.
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor is named, which skips the ancestor search in onMeasure.
		parentViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		double constrainedWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double constrainedHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		//-- If specific layout parameters were set for this View, use them to constrain the size
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			boolean keepLooking = true;
			// Walks up the parent chain until a View with the id is found or the chain reaches a
			// non-View parent; only the first match is used.
			while (keepLooking && parent instanceof View) {
				if (((View) parent).getId() == parentViewId) {
					ViewGroup.LayoutParams lp = ((View)parent).getLayoutParams();
					if (lp != null) {
						double w = 0;
						double h = 0;
						// A positive width is a fixed size, while MATCH_PARENT and WRAP_CONTENT
						// are negative and fall back to the ancestor's last measured width, which
						// is 0 before it is first measured.
						if (lp.width > 0) {
							w = lp.width;
						} else {
							w = ((View)parent).getMeasuredWidth();
						}
						w *= widthRatio;
						w -= hPadding;
			
						if (lp.height > 0) {
							h = lp.height;
							h *= heightRatio;
						} else {
							h = ((View)parent).getMeasuredHeight();
							h *= heightRatio;
						}
						h -= vPadding;
						// The ancestor limit only tightens the size and is skipped when not
						// positive. Example: ancestor width 400, ratio 0.5 and padding 20 give
						// 180, so an offered 300 (280 after padding) becomes 180.
						if (w > 0 && constrainedWidth > w) {
							constrainedWidth = w;
						}
						if (h > 0 && constrainedHeight > h) {
							constrainedHeight = h;
						}
					}
					keepLooking = false;
				} else {
					parent = parent.getParent();
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// The smaller scale makes the image fit both limits. Example: limits 200x300
					// with a 100x50 drawable give min(2, 6) = 2, so 200x100 plus padding.
					double scale = Math.min(Math.abs(constrainedWidth / iw), Math.abs(constrainedHeight / ih));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (iw * scale + 0.5)) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (ih * scale + 0.5)) + vPadding, MeasureSpec.EXACTLY));
				} else {
					//-- Fall back to default behavior if we cannot get dimensions of the drawable
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}				
			} else if (adjustWidth) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0) {
					// The width spec passes through and the height is derived from the limited
					// width. Example: width 200 with a 100x50 drawable gives a height of 100 plus
					// vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)((constrainedWidth * ih / iw) + 0.5)) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// The height spec passes through and the width is derived from the limited
					// height times the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int)((constrainedHeight * iw / ih) + 0.5)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
