// Plain stand-in for the Google Mobile Ads SDK NativeAdOptions that loads no ad.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    private final int imageOrientation;

    private NativeAdOptions(Builder builder) {
        this.imageOrientation = builder.imageOrientation;
    }

    public static class Builder {
        private int imageOrientation;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
