// Stand-in for the ad SDK's AdListener (no ad network is reachable here): the three callbacks
// that Home overrides, under the names it calls them. The stand-in InterstitialAd calls none.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
