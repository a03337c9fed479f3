// Stand-in for Facebook Audience Network's AdError: an error code and message.
package com.facebook.ads;

public class AdError {
    /**
     * This stub always gives 0 and a null message; Audience Network errors carry a real code and
     * message.
     */
    public int getErrorCode() {
        return 0;
    }

    public String getErrorMessage() {
        return null;
    }
}
