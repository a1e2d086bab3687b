/*
 * Shows a single portal page in one WebView and drives it with a TV remote or game controller.
 * formatAndLoadWebview fills the urlPortal pattern with the site language, and both startup and
 * goBackHome use it. Links load in the same WebView, except deep links, which go to initDeepLink;
 * that method has no cases of its own, so it only calls the listener. Back and the colour keys are
 * sent to the page's JavaScript handleKeyCode function, controller directions are sent at most
 * once per 300 ms, and the player or download starts without any Wi-Fi prompt.
 */
package com.quanora.browser.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanora.Utils.Environment;
import com.quanora.Utils.Utils;
import com.quanora.browser.interfaces.OnNoDeepLinkListener;
import com.quanora.browser.utility.TvControllerHelper;
import com.quanora.browser.utility.Util;
import com.quanora.services.downloadtogo.DownloadMovie;

import java.util.Date;

public class TvActivity extends MainActivity {

    private Date lastTimePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void goBackHome(Environment env) {
        formatAndLoadWebview();
    }

    @Override
    protected void formatAndLoadWebview(){
        // urlPortal is a format pattern filled with the site language from
        // Util.getWebSiteLanguage.
        urlFormated = String.format(urlPortal, Util.getWebSiteLanguage(this));
        webView.loadUrl(urlFormated);
    }
    @Override
    protected void initDeepLink(OnNoDeepLinkListener listener) {
        super.initDeepLink(listener);

        if (tokenType != null) {
            switch (tokenType) {
                default:
                    if (listener != null) {
                        listener.onNoDeepLink();
                    }
                    break;

            }
        }
    }

    @Override
    protected void initWebView() {
        super.initWebView();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverride;
                // Deep links return true and are parsed from the intent data; every other link
                // stays in this WebView.
                if (url.startsWith(deepLinkScheme) || url.startsWith(Utils.getOldDeepLinkScheme())) {
                    shouldOverride = true;
                    getIntent().setData(Uri.parse(url));
                    initDeepLink(null);
                } else {
                    webView.loadUrl(url);
                    shouldOverride = false;
                }
                return shouldOverride;
            }
        });

        // The first page load happens here, and lastTimePad starts now, so controller input in the
        // first 300 ms is not sent to the page.
        formatAndLoadWebview();

        lastTimePad = new Date();
    }

    @Override
    protected void askIfContinueOutOfWifi(Intent mpdIntent, DownloadMovie downloadMovie) {
        if(mpdIntent != null) {
            startActivity(mpdIntent);
        } else if (downloadMovie != null) {
            downloadMovie.download();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        // Map the controller motion to a direction key code
        int keyCode = TvControllerHelper.getDirectionPressed(event);

        // Check if we actually have a direction
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            // Check how much time since last pad event

            if((new Date()).getTime()-lastTimePad.getTime() > 300) {
                lastTimePad = new Date();
                sendKeyCodeToView(keyCode);
            }

        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        try {
            int keyCode = event.getKeyCode();

            // Check key down
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode){
                    // Back is sent to the page as key code 8
                    case KeyEvent.KEYCODE_BACK:
                        // Back is consumed and sent to the page as key code 8, so the activity is
                        // never closed by the back key here.
                        sendKeyCodeToView(8);
                        ret = true;
                        break;
                    // Colour keys
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                    case KeyEvent.KEYCODE_PROG_BLUE:
                        sendKeyCodeToView(keyCode);
                        ret = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }

        // Keys not handled above, key-up events and events that threw go to the default dispatch.
        if(!ret) {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }


    private void sendKeyCodeToView(int keyCode) {
        // The key code is passed through a javascript: URL to the page's handleKeyCode function.
        webView.loadUrl("javascript: handleKeyCode("+keyCode+");");
    }


}
