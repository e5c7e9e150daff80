// Stand-in for Google Play services' GeoDataClient: autocomplete asks the platform's Geocoder
// (getFromLocationName, up to 5 results, on a background thread) and keeps the addresses that lie
// in the filter's country and inside the bounds when given. Each prediction gets a new id, kept
// with its position so getPlaceById can resolve it; an unknown id fails the task.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Searches finish on a new thread through a TaskCompletionSource, while getPlaceById answers at
 * once from the positions those searches stored.
 */
public class GeoDataClient {

    private static final int MAX_RESULTS = 5;

    private final Context context;
    /**
     * Ids are random and live only in this instance's map, so unlike real place ids they cannot be
     * resolved by another client or after a restart.
     */
    private final Map<String, LatLng> positionsById = new ConcurrentHashMap<>();

    GeoDataClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    if (addresses != null) {
                        for (Address address : addresses) {
                            if (!address.hasLatitude() || !address.hasLongitude())
                                continue;
                            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                            if (filter != null && filter.country != null && !filter.country.equalsIgnoreCase(address.getCountryCode()))
                                continue;
                            if (bounds != null && !bounds.contains(position))
                                continue;
                            String placeId = UUID.randomUUID().toString();
                            positionsById.put(placeId, position);
                            String text = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                            predictions.add(new AutocompletePrediction(text, placeId));
                        }
                    }
                    source.setResult(new AutocompletePredictionBufferResponse(predictions));
                } catch (IOException | RuntimeException e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            LatLng position = positionsById.get(placeId);
            if (position == null)
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Place not found: " + placeId)));
            places.add(new Place(position));
        }
        return Tasks.forResult(new PlaceBufferResponse(places));
    }
}
