/*
 * A ListView whose height follows the full content of all its rows rather than the height its
 * parent offers.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ListViewStatic extends ListView {

    public ListViewStatic(Context context) {
        super(context);
    }

    public ListViewStatic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewStatic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large height limit so every row is laid out (no internal scrolling)
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The limit is shifted right by two because MeasureSpec keeps its mode in the top two
        // bits, which leaves 30 bits for the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the measured height into the layout params keeps later layout passes at the full
        // content height. getLayoutParams is null until the view has a parent.
        params.height = getMeasuredHeight();
    }


}
