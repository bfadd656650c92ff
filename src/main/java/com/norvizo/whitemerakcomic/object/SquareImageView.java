/*
 * An ImageView that makes itself square, using the height from the normal measurement for both
 * sides.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is replaced by the measured height, so the parent's height constraint decides
        // both sides and the width spec is overridden.
        this.setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }
}
