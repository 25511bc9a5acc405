package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener (the SDK is not served): the app overrides onAdClosed.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
