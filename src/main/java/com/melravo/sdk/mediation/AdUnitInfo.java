/*
 * Value object naming one ad unit by network, app id and unit id. Equality and hash cover all
 * three fields, so two instances built from the same values act as the same map key.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

class AdUnitInfo implements Proguard.Keep {
    AdNetworkType network;
    String appId;
    String unitId;

    AdUnitInfo(AdNetworkType network, String appId, String unitId) {
        this.network = network;
        this.appId = appId;
        this.unitId = unitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain AdUnitInfo.
        if (o == null || getClass() != o.getClass()) return false;

        AdUnitInfo that = (AdUnitInfo) o;

        if (network != that.network) return false;
        // appId and unitId are dereferenced directly here and in hashCode, so both must be
        // non-null.
        if (!appId.equals(that.appId)) return false;
        return unitId.equals(that.unitId);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier mix over the same three fields that equals compares keeps
        // hashCode consistent with equals.
        int result = network.hashCode();
        result = 31 * result + appId.hashCode();
        result = 31 * result + unitId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AdUnitInfo{" +
                "network=" + network +
                ", appId='" + appId + '\'' +
                ", unitId='" + unitId + '\'' +
                '}';
    }
}
