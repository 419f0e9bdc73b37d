// Stand-in for Google Play services location's LocationServices: the API token that
// GoogleApiClient.Builder.addApi takes and the FusedLocationApi stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
