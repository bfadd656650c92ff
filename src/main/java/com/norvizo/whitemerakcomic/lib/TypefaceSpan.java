/*
 * A text span that draws its text in a font loaded from the app's "fonts/" assets folder. Loaded
 * fonts are kept in a cache shared by all spans, holding up to 12 entries keyed by file name, so
 * repeated spans reuse the same Typeface.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;


public class TypefaceSpan extends MetricAffectingSpan {
    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);

        if (mTypeface == null) {
            // The application context is used so the cached Typeface keeps no Activity alive, and
            // a name such as "a.ttf" loads "fonts/a.ttf".
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s", typefaceName));

            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring and drawing both set the same font and flags, so the measured widths match the
        // drawn glyphs.
        paint.setTypeface(mTypeface);

        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
