/*
 * Builds the Cast framework's options. The receiver application id is read through Utils, and
 * ending a session also stops the receiver application on the cast device. No additional session
 * providers are supplied.
 */
package com.quanora.player.utility;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.quanora.Utils.Utils;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context appContext) {
        CastOptions castOptions = new CastOptions.Builder()
                .setReceiverApplicationId(Utils.getChromecastAppId(appContext))
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
