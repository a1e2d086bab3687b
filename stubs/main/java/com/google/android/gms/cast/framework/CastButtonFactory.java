package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;

/**
 * Stand-in for the Cast framework's button factory (a device service): it sets the button up with
 * the options of the OptionsProvider that the manifest names, and hands it its indicator drawable.
 */
public class CastButtonFactory {

    public static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String providerName = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
            button.setReceiverApplicationId(provider.getCastOptions(context).getReceiverApplicationId());
        } catch (Exception e) {
            Log.e("myLog", "CastButtonFactory - no options provider: " + e);
        }
        ShapeDrawable indicator = new ShapeDrawable(new OvalShape());
        indicator.getPaint().setColor(Color.WHITE);
        indicator.setIntrinsicWidth(24);
        indicator.setIntrinsicHeight(24);
        button.setRemoteIndicatorDrawable(indicator);
    }
}
