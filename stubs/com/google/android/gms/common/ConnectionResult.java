// Stand-in for Google Play services' ConnectionResult (the real client needs the Play services app,
// which no machine here has). Only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return false;
	}
}
