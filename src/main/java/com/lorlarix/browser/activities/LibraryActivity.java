/*
 * Subclasses the shared library activity and supplies the two intents it asks for: one opening
 * this package's MobileActivity and one that starts this LibraryActivity again.
 */
package com.lorlarix.browser.activities;

import android.content.Intent;
import android.os.Bundle;

public class LibraryActivity extends com.quanora.browser.activities.LibraryActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Intent getMobileActivityIntent()
    {
        return new Intent(this, MobileActivity.class);
    }

    @Override
    protected Intent getNewIntent()
    {
        return new Intent(getApplicationContext(), LibraryActivity.class);
    }
}
