// Stand-in for OneSignal 4.x's com.onesignal.influence.domain.OSInfluenceType (not served).
package com.onesignal.influence.domain;

public enum OSInfluenceType {
    DIRECT, INDIRECT, UNATTRIBUTED
}
