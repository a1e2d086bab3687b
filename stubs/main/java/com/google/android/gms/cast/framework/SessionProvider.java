package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's session provider; the app provides none.
 */
public abstract class SessionProvider {
}
