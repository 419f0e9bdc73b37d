// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect.
// The GoogleApiClient stand-in always connects, so none is made by the stand-ins.
package com.google.android.gms.common;

public final class ConnectionResult {

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
