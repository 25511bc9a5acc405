/*
 * Checks where the premium button leads and how the interstitial ad cycles around a recording, on
 * a camera screen with 640x480 sizes for both cameras. The ad test wraps the app's own AdListener,
 * so closes can be counted while the app still receives each one.
 */
package com.priralia.lorocam_sdk22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.priralia.media.CameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's premium button and its interstitial ads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsTest {

    private MainActivity main;

    @Before
    public void startCamera() throws Exception {
        Device.prepare("640x480", "640x480");
        main = Device.startCamera().get();
    }

    @Test
    public void premiumButtonOpensTheMarketElseTheHttpsPage() {
        main.gotoPremium(null);
        // By default the market address is opened.
        assertEquals(Uri.parse(main.getString(R.string.url_premium_market)), Device.nextStartedUri());

        String https = main.getString(R.string.url_premium_https);
        // Intent resolution is now checked and only the https page has a taker, so the market
        // intent cannot open and the https page is opened instead.
        Device.onlyBrowserOpens(https);
        main.gotoPremium(null);
        assertEquals(Uri.parse(https), Device.nextStartedUri());
    }

    @Test
    public void adLoadsOnResumeShowsAfterARecordingAndTheNextIsRequestedWhenItCloses()
            throws Exception {
        final InterstitialAd ad = main.mInterstitialAd;
        assertTrue(ad.isLoaded());
        final AdListener appListener = ReflectionHelpers.getField(ad, "adListener");
        final int[] closed = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                appListener.onAdClosed();
            }
        });

        main.onCaptureClick(null);
        // Starting a recording shows no ad; stopping it closes exactly one, after which a new ad
        // is loaded.
        assertEquals(0, closed[0]);
        Device.film(CameraHelper.getLastVideoPath(), 640, 480);
        main.onCaptureClick(null);
        assertEquals(1, closed[0]);
        assertTrue(ad.isLoaded());
        Device.waitForLogo(main, CameraHelper.getLastVideoPath());
    }
}
