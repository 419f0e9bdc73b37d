// Stand-in for AltBeacon's Identifier: one part of a beacon's id (a UUID, a hex value or a number),
// kept in one written form so that equal ids compare equal.
package org.altbeacon.beacon;

import java.math.BigInteger;
import java.util.Locale;

public final class Identifier {

	private final String value;

	private Identifier(String value) {
		this.value = value;
	}

	// Takes a UUID ("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), a hex value ("0x0a1b") or a
	// decimal number ("1"); numbers are written without leading zeros.
	public static Identifier parse(String text) {
		String s = text.trim().toLowerCase(Locale.US);
		if (s.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") || s.matches("0x[0-9a-f]+")) {
			return new Identifier(s);
		}
		if (s.matches("[0-9]+")) {
			return new Identifier(new BigInteger(s).toString());
		}
		throw new IllegalArgumentException("Not a beacon identifier: " + text);
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier && ((Identifier) other).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
