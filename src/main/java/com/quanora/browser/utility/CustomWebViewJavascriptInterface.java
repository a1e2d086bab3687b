/*
 * Bridge registered on CustomWebView whose methods page script calls to report state, each turning
 * its string argument into one flag. Only the exact text true yields true; any other text yields
 * false, and a null argument throws NullPointerException.
 */
package com.quanora.browser.utility;

import android.webkit.JavascriptInterface;

class CustomWebViewJavascriptInterface
{
    private CustomWebView customWebView;

    public CustomWebViewJavascriptInterface(CustomWebView ctx)
    {
        customWebView = ctx;
    }

    @JavascriptInterface
    public void setIsMenuOpen(String data)
    {
        customWebView.setIsMenuOpen(data.equals("true"));
    }

    @JavascriptInterface
    public void setIsResearchOpen(String data)
    {
        customWebView.setIsResearchOpen(data.equals("true"));
    }

    @JavascriptInterface
    public void setIsPopupDisplay(String data)
    {
        customWebView.setIsPopupDisplay(data.equals("true"));
    }

    @JavascriptInterface
    public void setIsPopupSkyDisplay(String data)
    {
        customWebView.setIsPopupSkyDisplay(data.equals("true"));
    }
}
