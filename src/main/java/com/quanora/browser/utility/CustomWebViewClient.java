package com.quanora.browser.utility;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanora.Utils.Utils;
import com.quanora.browser.activities.MobileActivity;

/**
 * Shows the activity's loader while a page loads. Once the page is done it hides the loader,
 * records the environment from the page's URL and pushes the open-screen event.
 */
public class CustomWebViewClient extends WebViewClient
{
    private MobileActivity mActivity;

    public CustomWebViewClient(MobileActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        mActivity.showLoader();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        mActivity.hideLoader();
        Utils.setEnvironmentByUrl(mActivity, url);
        Util.pushOpenScreenEvent(mActivity, url);
    }
}
