/*
 * An ImageView that sizes itself to its drawable's aspect ratio, driven by the aspectFit flags.
 * The constructor reads the layout attributes once into final fields, and onMeasure uses them on
 * every pass. onMeasure takes the content box from the incoming specs minus padding and can shrink
 * it to a fraction of a named ancestor's size. It then picks a fit mode and hands EXACTLY specs to
 * ImageView; in any other case it passes the original specs through.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * With only fitWidth, the width spec is kept and the height follows the drawable's ratio. With
	 * only fitHeight it is the other way round. With both, the drawable is scaled to fit inside
	 * the box.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	/**
	 * The width and height ratios are fractions of the ancestor's size and default to 1.0. When
	 * both are 1.0, the ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// defStyle is passed as the default style attribute, with no default style resource.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFit is a bit set: bit 1 turns on fitWidth and bit 2 turns on fitHeight, so a
		// value of 3 turns on both.
		this.fitWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		this.fitHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// View.NO_ID means there is no ancestor cap; onMeasure checks for it.
		this.ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled after reading and not used afterwards.
		array.recycle();
		
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// Only the size part of the spec is used, whatever its mode. The result can be zero or
		// negative when padding exceeds it.
		double imageWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double imageHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// limit the image to a ratio of the size of the ancestor view with the given id
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			while (parent != null) {
				if (((View)parent).getId() == ratioViewId) {
					final ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
					if (params != null) {
						// An explicit positive layout size wins over the measured size. For
						// example, width 400, ratio 0.5 and paddingX 20 give a cap of 180.
						// MATCH_PARENT and WRAP_CONTENT are negative, so the measured size is used
						// instead.
						final double parentWidth = (params.width > 0 ? params.width : ((View)parent).getMeasuredWidth()) * widthRatio - paddingX;
						final double parentHeight = (params.height > 0 ? params.height : ((View)parent).getMeasuredHeight()) * heightRatio - paddingY;
						// The cap can only shrink the box, and a cap of zero or less is ignored.
						if (parentWidth > 0 && imageWidth > parentWidth)
							imageWidth = parentWidth;
						if (parentHeight > 0 && imageHeight > parentHeight)
							imageHeight = parentHeight;
					}
					// The search stops at the nearest ancestor with the id, even when it has no
					// layout params.
					break;
				}
				parent = parent.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fitWidth && fitHeight) {
				final double measuredImageWidth = drawable.getIntrinsicWidth();
				final double measuredImageHeight = drawable.getIntrinsicHeight();
				if (measuredImageWidth > 0 && measuredImageHeight > 0) {
					final double scaleWidth = Math.abs(imageWidth / measuredImageWidth);
					final double scaleHeight = Math.abs(imageHeight / measuredImageHeight);
					// Taking the smaller scale keeps the whole drawable inside the box. For
					// example, a 300x300 box and a 100x50 drawable give scales 3 and 6, so scale 3
					// and 300x150 plus padding. Adding 0.5 rounds to the nearest pixel.
					final double scale = Math.min(scaleWidth, scaleHeight);
					final int scaledImageWidth = (int)(measuredImageWidth * scale + 0.5) + paddingX;
					final int scaledImageHeight = (int)(measuredImageHeight * scale + 0.5) + paddingY;
				            
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(scaledImageWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledImageHeight, MeasureSpec.EXACTLY)
					);
					return;
				}
				else {
					// Drawables with no intrinsic size report -1 or 0 and fall back to the given
					// specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (fitWidth) {
				final double measuredImageWidth = drawable.getIntrinsicWidth();
				if (measuredImageWidth > 0) {
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)((drawable.getIntrinsicHeight() * imageWidth / measuredImageWidth) + 0.5) + paddingY, MeasureSpec.EXACTLY)
					);
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (fitHeight) {
				final double measuredImageHeight = drawable.getIntrinsicHeight();
				if (measuredImageHeight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((drawable.getIntrinsicWidth() * imageHeight / measuredImageHeight) + 0.5) + paddingX, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
					return;
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}
		
		// This is reached when there is no drawable or no fit flag is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
