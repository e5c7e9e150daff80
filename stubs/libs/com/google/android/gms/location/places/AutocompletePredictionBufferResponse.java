// Stand-in for Google Play services' AutocompletePredictionBufferResponse: the predictions of one
// search. Nothing is held outside the heap, so release() has nothing to free.
package com.google.android.gms.location.places;

import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {}
}
