package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Text struck through, for the original price beside a discounted one.
 */
public class TextViewStrikeThru extends TextViewPlus {

    public TextViewStrikeThru(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
