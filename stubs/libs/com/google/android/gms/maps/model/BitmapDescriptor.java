// Stand-in for Google Maps' BitmapDescriptor: a marker icon, kept only as its resource id since
// nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
