/*
 * Holds the placements in a package-visible list that starts out empty.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.List;

class PlacementList implements Proguard.Keep {
    List<AdsManager.Placement> placements = new ArrayList<AdsManager.Placement>();
}
