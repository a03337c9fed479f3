// Stand-in for IronSource's Placement (passed to rewarded video callbacks).
package com.ironsource.mediationsdk.model;

public class Placement {
}
