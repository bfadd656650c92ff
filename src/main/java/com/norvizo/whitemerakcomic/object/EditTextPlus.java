/*
 * An EditText that adds only the constructor used when a layout inflates it.
 */
package com.norvizo.whitemerakcomic.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field.
 */
public class EditTextPlus extends EditText {

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
