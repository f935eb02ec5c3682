// Stand-in for Google Play services' Places (not served): only the API token the app adds.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
}
