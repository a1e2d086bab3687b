package com.quanora.browser.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanora.browser.activities.MainActivity;

public class CustomWebChromeClient extends WebChromeClient
{
    private MainActivity mActivity;
    private WebView view;
    private Context context;

    /**
     * The context must be a MainActivity, because it is cast here.
     */
    public CustomWebChromeClient(Context c)
    {
        context = c;
        mActivity = (MainActivity)c;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        boolean returnValue = false;

        // Extract the URL
        WebView.HitTestResult result = view.getHitTestResult();
        // The hit-test extra is the URL under the touch, so it is read only for a window the
        // user's touch opens. No new window is created here, so false is returned.
        if(isUserGesture && result.getExtra() != null) {
            String data = result.getExtra();
            Context context = view.getContext();

            // open the URL outside of the WebView
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(data));
                // The link opens in an external app. Returning false tells WebView no new window
                // was created.
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("myLog", "Could not load url" + data);
                }
                returnValue = false;
        }
        return returnValue;
    }
}
