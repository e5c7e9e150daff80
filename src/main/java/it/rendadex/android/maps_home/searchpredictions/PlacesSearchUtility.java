package it.rendadex.android.maps_home.searchpredictions;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import it.rendadex.android.maps_home.MMLocationManager;
import it.rendadex.android.maps_home.MapsUtility;

import java.util.ArrayList;
import java.util.UUID;

public class PlacesSearchUtility {

    ArrayList<Prediction> predictions;
    Context ctx;
    String uuID;
    RequestQueue queue;
    ProgressBar progressBar;
    GeoDataClient geoDataClient;

    PlacesSearchUtility(Context ctx) {
        this.ctx = ctx;
        predictions = new ArrayList<>();
        queue = Volley.newRequestQueue(ctx);
        uuID = UUID.randomUUID().toString();
        geoDataClient = Places.getGeoDataClient(ctx);

    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a country-filtered autocomplete for the text and reports the predictions to the
     * handler. Each call fills a new list, and only the latest call's answer reaches the handler,
     * so an older answer arriving late is dropped.
     */
    public void doAutocomplete(String toPredict, final PredictionHandler handl) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
        // A new list for each request: the predictions field then tells the latest one.
        predictions = new ArrayList<>();
        final ArrayList<Prediction> allPreds = predictions;

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setCountry("IT")
                .build();

        // Bias the results to a 10 km area around the user, when known
        Location currentLocation = MMLocationManager.getInstance().getCurrentUserLocation();
        // A null bounds means no location bias; the request still runs with only the country
        // filter.
        LatLngBounds bounds = null;
        if (currentLocation != null) {
            bounds = MapsUtility.getlatLngBoundsRadius(
                    new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()),
                    10000.0);

        }
        Task<AutocompletePredictionBufferResponse> results =
                geoDataClient.getAutocompletePredictions(toPredict, bounds,
                        typeFilter);

        results.addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
            @Override
            public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
                if (task.isSuccessful()) {
                    // Get the predictions from the task result.
                    AutocompletePredictionBufferResponse autocompletePredictions = task.getResult();
                    for (AutocompletePrediction autocompletePrediction : autocompletePredictions) {
                        Prediction p = new Prediction();
                        // getFullText(null) applies no style spans, so a plain string is kept.
                        p.predicted = autocompletePrediction.getFullText(null).toString();
                        p.place_id = autocompletePrediction.getPlaceId();
                        allPreds.add(p);
                    }
                    // Handler runs before release, and only copied strings are stored, so nothing
                    // here points into the released buffer.
                    if (allPreds == predictions)
                        handl.onResult(allPreds);
                    autocompletePredictions.release();
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                }else {
                    // On an unsuccessful task the handler of the latest request still gets
                    // called, with an empty list.
                    if (allPreds == predictions)
                        handl.onResult(allPreds);
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        results.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Fills p.position from the place id. The handler is called when the lookup ends; p.position
     * stays as it was when the lookup fails. This also empties the current predictions list.
     */
    public void retrivePosition(final Prediction p, final PositionHandler handl) {
        predictions.clear();

        geoDataClient.getPlaceById(p.place_id).addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
            @Override
            public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
                if (task.isSuccessful()) {
                    PlaceBufferResponse places = task.getResult();
                    // Get the Place object from the buffer.
                    final Place place = places.get(0);
                    p.position = place.getLatLng();
                    handl.onResult();
                    places.release();
                }else {
                    Log.e("ERROR", "Place not found.");
                    handl.onResult();
                }
            }
        });
    }

    /**
     * One search row. Entries default to PLACE. position stays null until retrivePosition succeeds
     * for this entry.
     */
    public static class Prediction {
        public PredictionType predictionType;
        public String predicted;
        public String place_id;

        public LatLng position;
        public String uuID;

        public static enum PredictionType { PLATE, PLACE; }

        public Prediction() {
            predictionType = PredictionType.PLACE;
        }
    }

    public static abstract class PredictionHandler {
        public abstract void onResult(ArrayList<Prediction> pred);
    }

    public static abstract class PositionHandler {public abstract void onResult();}


}
