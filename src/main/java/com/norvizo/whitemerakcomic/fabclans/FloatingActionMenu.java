package com.norvizo.whitemerakcomic.fabclans;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the clans fab menu.
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
