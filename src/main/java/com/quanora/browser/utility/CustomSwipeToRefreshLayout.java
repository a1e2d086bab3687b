package com.quanora.browser.utility;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull to refresh around the browser's web view.
 */
public class CustomSwipeToRefreshLayout extends SwipeRefreshLayout
{
    public CustomSwipeToRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
