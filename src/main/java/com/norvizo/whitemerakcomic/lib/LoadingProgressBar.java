package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar unless the layout gives another style.
 */
public class LoadingProgressBar extends ProgressBar {

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
