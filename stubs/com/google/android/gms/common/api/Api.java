// Stand-in for Google Play services' Api: the token naming a service that GoogleApiClient.Builder
// adds (only LocationServices.API here).
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
