// Stand-in for AltBeacon's BeaconManager: a beacon is a device, so nothing scans here. The app
// registers its range notifiers and regions as with the library; the host reports the beacons that
// come in range with inRange(), which hands them to every notifier for every ranged region.
package org.altbeacon.beacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {

	/** The manager of the running application (a new application gets a new one). */
	private static BeaconManager INSTANCE = new BeaconManager(null);

	private final Context app;
	private final List<RangeNotifier> notifiers = new ArrayList<RangeNotifier>();
	private final List<Region> regions = new ArrayList<Region>();

	private BeaconManager(Context app) {
		this.app = app;
	}

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		if (INSTANCE.app != context.getApplicationContext()) {
			INSTANCE = new BeaconManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public synchronized void addRangeNotifier(RangeNotifier notifier) {
		notifiers.add(notifier);
	}

	public synchronized void startRangingBeaconsInRegion(Region region) {
		regions.add(region);
	}

	/** The host's part: the beacons now in range, as a scan would report them. */
	public static void inRange(Collection<Beacon> beacons) {
		BeaconManager m;
		synchronized (BeaconManager.class) {
			m = INSTANCE;
		}
		List<RangeNotifier> n;
		List<Region> r;
		synchronized (m) {
			n = new ArrayList<RangeNotifier>(m.notifiers);
			r = new ArrayList<Region>(m.regions);
		}
		for (Region region : r) {
			for (RangeNotifier notifier : n) {
				notifier.didRangeBeaconsInRegion(beacons, region);
			}
		}
	}
}
