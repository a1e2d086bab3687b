/*
 * Sets partnerCode to HOLLY and urlPortal from the tv_app_url resource before super.onCreate, so
 * the base class starts with both. goBackHome ignores its argument, resets urlPortal and reloads.
 */
package com.lorlarix.browser.activities;

import android.os.Bundle;
import android.os.Environment;

import com.lorlarix.browser.R;

public class TvActivity extends com.quanora.browser.activities.TvActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        partnerCode = "HOLLY";
        urlPortal = getResources().getString(R.string.tv_app_url);
        super.onCreate(savedInstanceState);
    }

    protected void goBackHome(Environment environment)
    {
        urlPortal = getResources().getString(R.string.tv_app_url);
        formatAndLoadWebview();
    }
}
