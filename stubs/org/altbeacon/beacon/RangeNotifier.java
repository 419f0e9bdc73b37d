// Stand-in for AltBeacon's RangeNotifier: hears the beacons seen in range of a ranged region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

	void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
