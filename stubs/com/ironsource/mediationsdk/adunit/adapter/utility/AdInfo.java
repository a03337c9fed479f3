// Stand-in for IronSource's AdInfo (passed to LevelPlay callbacks).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
