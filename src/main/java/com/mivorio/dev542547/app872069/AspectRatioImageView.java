/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the XML attributes once into final
 * fields. onMeasure then takes the space left inside the padding and shrinks it to the ancestor
 * cap when one is set. It then fixes one or both dimensions with EXACTLY specs derived from the
 * drawable's width-to-height ratio. The aspectRatioType attribute is a bit mask: bit 1 fits by
 * width, bit 2 by height, and both together fit the drawable inside the box.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of aspectRatioType; when set alone, width follows the incoming spec and
     * height is derived from it.
     */
    private final boolean matchWidth;
    /**
     * Set from bit 2 of aspectRatioType; when set alone, height follows the incoming spec and
     * width is derived from it.
     */
    private final boolean matchHeight;
    private final int parentId;
    /**
     * Multipliers applied to the ancestor's size before padding is subtracted; for example, 0.5
     * caps the image at half the ancestor's width.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray aspectRatioImageAttribs =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int aspectRatioType = aspectRatioImageAttribs.getInt(R.styleable.AspectRatioImageView_aspectRatioType, 0);
        // Type 3 sets both flags, 1 only width, 2 only height, and 0 neither, which leaves
        // measuring entirely to ImageView.
        matchWidth = (aspectRatioType & 1) == 1;
        matchHeight = (aspectRatioType & 2) == 2;
        // NO_ID means no ancestor cap; both ratios default to 1.0.
        parentId = aspectRatioImageAttribs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = aspectRatioImageAttribs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = aspectRatioImageAttribs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once read, and every value is already held in the
        // primitive fields.
        aspectRatioImageAttribs.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int inPaddingWidth = getPaddingLeft() + getPaddingRight();
        final int inPaddingHeight = getPaddingTop() + getPaddingBottom();

        // These are the content sizes inside the padding, taken from the specs whatever their
        // mode; they can be negative if the padding exceeds the spec size.
        double maxWidth = widthSize - inPaddingWidth;
        double maxHeight = heightSize - inPaddingHeight;

        // The ancestor walk is skipped when both ratios are 1.0, so an ancestor id without a ratio
        // has no effect.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = ((View) getParent());
            while (parent != null) {
                // Only the nearest ancestor with a matching id is used, and the loop stops there
                // even when that ancestor has no layout params.
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams parentLayout =  parent.getLayoutParams();
                    if (parentLayout != null) {
                        // A fixed positive layout size wins over the measured size, because
                        // MATCH_PARENT and WRAP_CONTENT are negative. Example: a width of 400 with
                        // ratio 0.5 and 20 px of padding gives 180.
                        double parentWidth =  (parentLayout.width > 0 ?
                                parentLayout.width * widthRatio : parent.getMeasuredWidth() * widthRatio) - inPaddingWidth;
                        double parentHeight =  (parentLayout.height > 0 ?
                                parentLayout.height * heightRatio : parent.getMeasuredHeight() * heightRatio) - inPaddingHeight;

                        // The cap only ever shrinks the limit. It is ignored when zero or
                        // negative, as with an ancestor that has not been measured yet.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }

                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
                // The window root's parent is not a View, so the walk ends there.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (null != d) {
            if (matchWidth && matchHeight) {
                double destHeight = 0;
                double destWidth = 0;
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {

                    // Taking the smaller scale fits the drawable inside the box. Example: for a
                    // 300x200 box and a 100x50 drawable, the scales are 3 and 4, so min 3 gives
                    // 300x150.
                    final double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    destHeight = drawableHeight * scale;
                    destWidth = drawableWidth * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(destWidth + 0.5) + inPaddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(destHeight + 0.5) + inPaddingHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, fall
                    // back to ordinary ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                final double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    final double drawableHeight = d.getIntrinsicHeight();
                    // Width is the available (possibly capped) width, not the drawable's own; for
                    // example, 300 wide with a 100x50 drawable gives a height of 150.
                    final double destWidth = maxWidth;
                    final double destHeight = destWidth * drawableHeight / drawableWidth;
                    // The original width spec is passed on unchanged, so the final width still
                    // obeys the parent's mode while the height is fixed.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (destHeight + 0.5) + inPaddingHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    final double drawableWidth = d.getIntrinsicWidth();
                    final double destHeight = maxHeight;
                    final double destWidth = destHeight * drawableWidth / drawableHeight;
                    // The original height spec is passed on unchanged, and only the width is
                    // forced to the derived value.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (destWidth + 0.5) + inPaddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // With no drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
