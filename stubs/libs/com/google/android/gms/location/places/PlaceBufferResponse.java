// Stand-in for Google Play services' PlaceBufferResponse: the places found by id. Nothing is held
// outside the heap, so release() has nothing to free.
package com.google.android.gms.location.places;

import java.util.List;

public final class PlaceBufferResponse {

    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public Place get(int position) {
        return places.get(position);
    }

    public void release() {}
}
