// Stand-in for AltBeacon's Beacon: a sighted beacon's three ids and signal strength. Beacons with
// the same ids are equal whatever their signal. Made with Beacon.Builder.
package org.altbeacon.beacon;

/**
 * Keeps just three ids and a signal strength; AltBeacon's Beacon also keeps any number of ids, a
 * transmit power, data fields and a Bluetooth address.
 */
public class Beacon {

	public static class Builder {

		private Identifier id1;
		private Identifier id2;
		private Identifier id3;
		private int rssi;

		public Builder setId1(String id) {
			id1 = Identifier.parse(id);
			return this;
		}

		public Builder setId2(String id) {
			id2 = Identifier.parse(id);
			return this;
		}

		public Builder setId3(String id) {
			id3 = Identifier.parse(id);
			return this;
		}

		public Builder setRssi(int rssi) {
			this.rssi = rssi;
			return this;
		}

		public Beacon build() {
			return new Beacon(id1, id2, id3, rssi);
		}
	}

	private final Identifier id1;
	private final Identifier id2;
	private final Identifier id3;
	private final int rssi;

	protected Beacon(Identifier id1, Identifier id2, Identifier id3, int rssi) {
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
		this.rssi = rssi;
	}

	public Identifier getId1() {
		return id1;
	}

	public Identifier getId2() {
		return id2;
	}

	public Identifier getId3() {
		return id3;
	}

	public int getRssi() {
		return rssi;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Beacon)) {
			return false;
		}
		Beacon beacon = (Beacon) other;
		return same(id1, beacon.id1) && same(id2, beacon.id2) && same(id3, beacon.id3);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * hash(id1) + hash(id2)) + hash(id3);
	}

	private static boolean same(Identifier a, Identifier b) {
		return a == null ? b == null : a.equals(b);
	}

	private static int hash(Identifier id) {
		return id == null ? 0 : id.hashCode();
	}
}
