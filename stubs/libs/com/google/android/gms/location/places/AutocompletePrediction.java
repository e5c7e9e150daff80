// Stand-in for Google Play services' AutocompletePrediction: one suggested place, with the id
// GeoDataClient.getPlaceById resolves. Text is plain, so no style is ever applied.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String fullText;
    private final String placeId;

    AutocompletePrediction(String fullText, String placeId) {
        this.fullText = fullText;
        this.placeId = placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }

    public String getPlaceId() {
        return placeId;
    }
}
