// Stand-in for Google Mobile Ads' QueryInfo.
package com.google.android.gms.ads.query;

public class QueryInfo {
}
