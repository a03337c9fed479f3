// Stand-in for AppLovin MAX's MaxError (passed to failure callbacks).
package com.applovin.mediation;

public interface MaxError {
}
