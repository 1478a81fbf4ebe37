// Plain stand-in for the Facebook Audience Network SDK NativeAdBase that loads no ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private NativeAdListener adListener;

    public NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    // No inventory here: the error reaches the listener on the main looper.
    public void loadAd(NativeLoadAdConfig config) {
        adListener = config.adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(NativeAdBase.this, new AdError("No fill for placement " + placementId));
                }
            }
        });
    }

    // With no ad loaded there is no text to show.
    public String getAdCallToAction() {
        return null;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public void unregisterView() {
    }

    // A destroyed ad reports nothing more.
    @Override
    public void destroy() {
        adListener = null;
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener adListener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(adListener);
        }
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener adListener;

        private NativeLoadAdConfig(NativeAdListener adListener) {
            this.adListener = adListener;
        }
    }
}
