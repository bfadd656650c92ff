package com.norvizo.whitemerakcomic.fabclans;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the clans fab button.
 */
public class FloatingActionButton extends com.github.clans.fab.FloatingActionButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
