// Stand-in for AppLovin MAX's MaxAd (an ad passed to callbacks).
package com.applovin.mediation;

public interface MaxAd {
}
