package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * TextView that can show one of the bundled fonts.
 */
public class TextViewPlus extends TextView {
    private static HashMap<String, Typeface> typefaces = new HashMap<>();

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The path is relative to assets, e.g. "fonts/zawgyi.ttf". Each font is loaded once.
     */
    public void setCustomFont(Context context, String asset) {
        Typeface typeface = typefaces.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            typefaces.put(asset, typeface);
        }
        setTypeface(typeface);
    }
}
