package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it keeps the request
 * configuration that was set.
 */
public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
