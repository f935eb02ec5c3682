// Stand-in for Google Play services' Api token, as handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
	public final String name;

	public Api(String name) {
		this.name = name;
	}
}
