/*
 * Media route button whose indicator icon is tinted with the player's main colour whenever a
 * drawable is set, so it matches the other skinned controls.
 */
package com.quanora.player.exoplayer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.quanora.Utils.Utils;

public class CustomMediaRouteButton extends MediaRouteButton {

    public CustomMediaRouteButton(Context context) {
        super(context);
        init();
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        // Tinting after the super call colours the drawable the button now holds; SRC_ATOP keeps
        // the icon's shape and replaces its colour, and a null drawable is left untinted.
        super.setRemoteIndicatorDrawable(d);
        if (d != null) {
            int color = Utils.getPlayerMainColor(getContext());
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
