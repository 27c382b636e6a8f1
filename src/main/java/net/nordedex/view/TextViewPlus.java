/*
 * A TextView subclass that adds no behaviour; its three constructors pass straight to TextView, so
 * layouts can inflate it with or without attributes and a default style.
 */
package net.nordedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the SDK's layouts, e.g. the digit label of each PIN keypad button.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
