package com.pelnobex.campusm.listener;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Hears the beacons the app's scanner sees in range of a region, at each scan.
 */
public interface OnBeaconInRangeListener {

	void onBeaconInRange(Collection<Beacon> beacons, Region region);
}
