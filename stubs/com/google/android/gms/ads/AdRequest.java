// Stand-in for the ad SDK's AdRequest, which can't be had here: no ad service stands behind it.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
