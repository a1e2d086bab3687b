/*
 * Callback contract with one no-argument method for listeners to implement.
 */
package com.quanora.browser.interfaces;

public interface OnNoDeepLinkListener
{
    public void onNoDeepLink();
}
