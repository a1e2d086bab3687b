package com.quanora.browser.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loader wheel of the browser screens.
 */
public class CustomProgressBar extends ProgressBar
{
    public CustomProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
