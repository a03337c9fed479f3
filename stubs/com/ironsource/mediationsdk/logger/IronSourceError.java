// Stand-in for IronSource's IronSourceError (passed to failure callbacks).
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
