/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the styled
 * attributes once into final fields. onMeasure starts from the content size (spec size minus
 * padding), may shrink it to a fraction of a chosen ancestor's size, and then, depending on the
 * adjust flags, derives the other dimension from the drawable. It hands ImageView exact specs, or
 * the original specs when no flag applies or the drawable has no usable size.
 */
package com.lorralio.nadirjardi;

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
     * When both flags are set, onMeasure scales both dimensions from the drawable; one flag
     * derives only that dimension.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the space the image
     * may fill.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled after the last read, which happens once all five
        // attributes are copied into fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust flags: bit 1 for width, bit 2 for height.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        // A value of 3 sets both flags, 1 only width, 2 only height, and 0 neither.
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no ancestor cap. The cap is also skipped when both ratios are 1.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height mode is used: it decides whether the height bound counts when both
        // dimensions are derived.
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int pl = getPaddingLeft() + getPaddingRight();
        final int pt = getPaddingTop() + getPaddingBottom();

        // Padding is removed here and added back to the computed sizes; the result goes negative
        // if padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - pl;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - pt;

        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents until the view with ratioViewId is found or a parent that is
            // not a View ends the walk.
            ViewParent parent = this.getParent();

            while (parent != null) {
                if (!(parent instanceof View)) {
                    break;
                }

                View view = (View) parent;

                if (view.getId() == ratioViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout width is used as given; 0, MATCH_PARENT and
                        // WRAP_CONTENT (negative) fall back to the ancestor's last measured width.
                        // Example: width 400 and widthRatio 0.5 give 200.
                        double ratioWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio;
                        double ratioHeight;

                        if (layoutParams.height > 0) {
                            ratioHeight = layoutParams.height * heightRatio;
                        } else {
                            ratioHeight = view.getMeasuredHeight() * heightRatio;
                        }

                        // Adjust the dimensions for the padding.
                        ratioWidth -= pl;
                        ratioHeight -= pt;

                        // The cap only ever shrinks the space, and only when positive: ratioWidth
                        // 200 turns availableWidth 300 into 200, while 150 stays 150.
                        if (ratioWidth > 0 && availableWidth > ratioWidth) {
                            availableWidth = ratioWidth;
                        }

                        if (ratioHeight > 0 && availableHeight > ratioHeight) {
                            availableHeight = ratioHeight;
                        }
                    }

                    // The walk stops at the first matching ancestor, even one without layout
                    // params.
                    break;
                }

                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, as colors do, and fall through to
                // default measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale keeps the drawable inside both bounds. Example: 300x200
                    // available and a 100x100 drawable give ratio 2, so 200x200 plus padding. An
                    // unspecified height spec sets no bound, so the width alone gives the scale.
                    double ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / drawableWidth) : Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int w = ((int) (drawableWidth * ratio + 0.5)) + pl;
                    int h = ((int) (drawableHeight * ratio + 0.5)) + pt;

                    // Both specs are EXACTLY so ImageView keeps exactly these sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    return;
                }
            } else if (adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows width by the drawable's ratio: 300 available width and a
                    // 100x50 drawable give 150 plus vertical padding. The width spec passes
                    // through unchanged.
                    int h = ((int) (0.5 + availableWidth * drawableHeight / drawableWidth)) + pt;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    return;
                }
            } else if (adjustHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Width follows height: 200 available height and a 100x50 drawable give 400
                    // plus horizontal padding. The height spec passes through unchanged.
                    int w = ((int) (0.5 + availableHeight * drawableWidth / drawableHeight)) + pl;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);

                    return;
                }
            }

            // Reached when a needed intrinsic dimension is not positive or no adjust flag is set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
