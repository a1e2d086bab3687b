/*
 * WebView that keeps four flags mirroring the state of the loaded page's menu, popups and search
 * field. startCheckHtml starts a timer that, once per second, posts four loadUrl calls of
 * javascript: URLs to a handler. Each call asks page script for one state and passes the answer to
 * the object registered as HollyScript, which sets the matching flag. The getters therefore return
 * the last polled value, up to about a second old, and false before any poll. The close methods
 * run page script to hide each element, and destroy stops the polling.
 */
package com.quanora.browser.utility;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class CustomWebView extends WebView
{
    private boolean isPopupDisplay;
    private boolean isMenuOpen;
    private boolean isPopupSkyDisplay;
    private boolean isResearchOpen;
    /**
     * Timer, handler and task are replaced together on each startCheckHtml call; only the timer is
     * kept so it can be cancelled.
     */
    private Timer timer;
    private Handler timerHandler;
    private TimerTask timerTask;


    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CustomWebView(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        isMenuOpen = false;
        isPopupDisplay = false;
        isPopupSkyDisplay = false;
        isResearchOpen = false;

        // The name HollyScript must match the window.HollyScript calls in the check methods, or
        // the flags never change.
        this.addJavascriptInterface(new CustomWebViewJavascriptInterface(this), "HollyScript");
    }

    @Override
    public void loadUrl(String url)
    {
        super.loadUrl(url);
    }

    /**
     * Meant to be called after each page load. The Handler binds to the calling thread's Looper,
     * so calling this from the UI thread makes the page checks run there instead of on the timer
     * thread.
     */
    public void startCheckHtml()
    {
        // A new page replaces the polling of the page before
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerHandler = new Handler();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        checkIfMenuIsOpen();
                        checkIfPopupIsDisplay();
                        checkIfResearchIsOpen();
                        checkIfPopupSkyIsDisplay();
                    }
                });
            }
        };

        // First check after 1 ms, then every 1000 ms, until the next call or destroy.
        timer.schedule(timerTask, 1, 1000);

        removeTargetBlank();
    }

    @Override
    public void destroy()
    {
        // Cancelling first keeps the timer from posting loadUrl calls to a destroyed view.
        if (timer != null) {
            timer.cancel();
        }
        super.destroy();
    }

    //Methods
    private void removeTargetBlank()
    {
    }

    private void checkIfMenuIsOpen()
    {
        // The page must define Menu; if it does not, the script fails and the flag keeps its last
        // value.
        loadUrl("javascript:window.HollyScript.setIsMenuOpen(Menu.hasMobileMenuDisplayed());");
    }

    private void checkIfPopupIsDisplay()
    {
        loadUrl("javascript:window.HollyScript.setIsPopupDisplay(PopUp.hasPopUpDisplayed());");
    }

    private void checkIfResearchIsOpen()
    {
        loadUrl("javascript:window.HollyScript.setIsResearchOpen(InstantSearch.isTextInputShown());");
    }

    private void checkIfPopupSkyIsDisplay()
    {
        loadUrl("javascript:window.HollyScript.setIsPopupSkyDisplay(InfosDropDown.hasMobilePopUpDisplayed());");
    }


    public void closeMenu()
    {
        // This only runs the page's hide function; isMenuOpen stays true until the next poll
        // reports the change.
        loadUrl("javascript:Menu.hideMobileMenu();");
    }

    //Getters - Setters
    public boolean getIsMenuOpen()
    {
        return isMenuOpen;
    }

    public void setIsMenuOpen(boolean menuOpen)
    {
        isMenuOpen = menuOpen;
    }

    public void closePopupSky()
    {
        loadUrl("javascript:InfosDropDown.closeMobilePopUp();");
    }

    public void closePopup()
    {
        loadUrl("javascript:PopUp.hidePopUp();");
    }

    public boolean getIsPopupDisplay()
    {
        return isPopupDisplay;
    }

    public boolean getIsPopupSkyDisplay()
    {
        return isPopupSkyDisplay;
    }

    public void setIsPopupDisplay(boolean popupDisplay)
    {
        isPopupDisplay = popupDisplay;
    }

    public void setIsPopupSkyDisplay(boolean popupDisplay)
    {
        isPopupSkyDisplay = popupDisplay;
    }

    public void closeResearch()
    {
        loadUrl("javascript:InstantSearch.hide();");
    }

    public boolean getIsResearchOpen()
    {
        return isResearchOpen;
    }

    public void setIsResearchOpen(boolean researchOpen)
    {
        isResearchOpen = researchOpen;
    }
}
