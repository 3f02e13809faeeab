/*
 * Plain TextView with only the Context constructor, so it is created in code; layout inflation
 * needs a constructor that also takes an AttributeSet.
 */
package com.melvarex.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The app's text view, used as the view of highlighted toasts. It keeps the default typeface.
 */
public class OpenSansTextView extends TextView {

    public OpenSansTextView(Context context) {
        super(context);
    }
}
