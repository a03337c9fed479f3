// Stand-in for Facebook Audience Network's Ad (an ad passed to callbacks) and its load config builder type.
package com.facebook.ads;

public interface Ad {
    interface LoadConfigBuilder {
    }
}
