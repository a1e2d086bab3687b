/*
 * Builds the URLs the inherited web view loads and picks one when the home page is requested.
 * loadHomePage uses the auth URL when the launching intent carries AuthToken, Language,
 * PairingToken and EntryPoint, and otherwise the home URL. It stores the choice in the inherited
 * urlFormated field, calls formatAndLoadWebview, and only then calls the superclass. Every URL
 * starts from getBaseHomeUrl. Path templates from resources are appended to it and then filled by
 * String.format, so their placeholders must follow the argument order used here.
 */
package com.lorlarix.browser.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlarix.browser.R;
import com.quanora.Utils.Environment;
import com.quanora.browser.interfaces.OnNoDeepLinkListener;
import com.quanora.browser.utility.Util;

public class MobileActivity extends com.quanora.browser.activities.MobileActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDeepLink(OnNoDeepLinkListener noDeepLinkListener)
    {
        super.initDeepLink(noDeepLinkListener);
    }

    @Override
    protected String getHomeUrl(Environment environment)
    {
        // The combined template takes two arguments: the website language, then the version value
        // chosen below.
        String homeUnformattedUrl = getBaseHomeUrl();
        homeUnformattedUrl += getResources().getString(R.string.home_path);

        String versionName = Util.getVersionName(this);
        // For partner HOLLY the app's version name fills the second placeholder, and any other
        // code puts the partner code itself there. partnerCode must not be null, because equals is
        // called on it.
        if(! partnerCode.equals("HOLLY"))
        {
            versionName = partnerCode;
        }
        return String.format(homeUnformattedUrl, Util.getWebSiteLanguage(this), versionName);
    }

    @Override
    protected String getContactUrl()
    {
        // This URL is not passed through String.format, so for language "fr" it is the base URL
        // followed by "/fr/contact".
        return getBaseHomeUrl() + "/" +  Util.getWebSiteLanguage(this) + "/contact";
    }

    @Override
    protected Intent getLibraryActivityIntent()
    {
        return new Intent(getApplicationContext(), LibraryActivity.class);
    }

    private String getProtocole()
    {
        // SNR gives "sunrise" and SAL gives "salt"; any other code, HOLLY included, keeps "www".
        String protocole = "www";
        if(partnerCode.equals("SNR"))
        {
            protocole = "sunrise";
        }
        else if(partnerCode.equals("SAL"))
        {
            protocole = "salt";
        }
        return protocole;
    }

    protected String getBaseHomeUrl()
    {
        String domaineName = getResources().getString(R.string.domain);
        // The base template is filled with the subdomain first and the domain resource second.
        String homeUnformattedUrl = String.format(getResources().getString(R.string.webapp_base_url), getProtocole(), domaineName);

        // The IsProd extra overrides the isProd field, and the field is used only when the extra
        // is absent. The dev URL replaces the built one entirely, so the subdomain and domain are
        // not used.
        if(!getIntent().getBooleanExtra("IsProd", isProd))
        {
            // URL de dev
            homeUnformattedUrl = getResources().getString(R.string.webapp_base_url_dev);
        }
        return homeUnformattedUrl;
    }

    private String getAuthUrl()
    {
        Intent intent = getIntent();
        String urlNotFormatted = getBaseHomeUrl();

        urlNotFormatted += getResources().getString(R.string.auth_path);

        // As a side effect, the Language extra is saved as the app language before the URL is
        // built.
        Util.saveApplicationLanguage(this, intent.getStringExtra("Language"));
        // The arguments, in order, are the partner code, the URL-encoded auth token, the pairing
        // token, the language, the entry point and the partner code again. Only the auth token is
        // encoded.
        return String.format(urlNotFormatted, partnerCode, Uri.encode(intent.getStringExtra("AuthToken")), intent.getStringExtra("PairingToken"), intent.getStringExtra("Language"), intent.getStringExtra("EntryPoint"), partnerCode);
    }

    @Override
    public void loadHomePage()
    {
        Intent intent = getIntent();

        // All four extras are needed for the auth URL; if any is missing, the LORLARIX home page
        // loads instead.
        if(intent.hasExtra("AuthToken") && intent.hasExtra("Language") && intent.hasExtra("PairingToken") && intent.hasExtra("EntryPoint"))
        {
            urlFormated = getAuthUrl();
        }
        else
        {
            urlFormated = getHomeUrl(Environment.LORLARIX);
        }
        formatAndLoadWebview();

        super.loadHomePage();
    }

    @Override
    protected Context getContext()
    {
        return this;
    }

    @Override
    protected Intent getNewIntent()
    {
        return new Intent(getApplicationContext(), MobileActivity.class);
    }

}
