// Stand-in for Google Play services' Places: entry point to the GeoDataClient, which here asks
// the platform's Geocoder instead of a Google server.
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {

    private Places() {}

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context);
    }
}
