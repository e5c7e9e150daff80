package helper;

import android.content.Context;
import android.graphics.Color;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import helper.currentSession.VolleyRequestQueueManager;

/**
 * Asks the directions web service for the walking route between two points and draws it on the
 * map. The service address is read from the system property directions.url, the public directions
 * endpoint by default.
 */
public class DirectionAPIUtility {

    private static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    Context ctx;
    LatLng from, to;
    GoogleMap map;
    DirectionAPIUtilityHandler handler;

    public DirectionAPIUtility(Context ctx, LatLng from, LatLng to, GoogleMap map) {
        this.ctx = ctx;
        this.from = from;
        this.to = to;
        this.map = map;
    }

    public abstract static class DirectionAPIUtilityHandler
    {
        public abstract void onSuccess();
        public abstract void onError();
    }

    public void setHandler(DirectionAPIUtilityHandler handler) {
        this.handler = handler;
    }

    /**
     * Sends the request. The handler hears onSuccess once the route is drawn, or onError when the
     * request fails, the service answers a status other than OK, or no route can be read.
     */
    public void start() {
        String url = System.getProperty("directions.url", DEFAULT_DIRECTIONS_URL)
                + "?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude
                + "&mode=walking";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<LatLng> points;
                        try {
                            if (!"OK".equals(response.getString("status"))) {
                                handler.onError();
                                return;
                            }
                            // Only the first route is drawn, from its overview polyline.
                            JSONArray routes = response.getJSONArray("routes");
                            String encoded = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                            points = PolyUtil.decode(encoded);
                        }
                        catch (Exception e) {
                            handler.onError();
                            return;
                        }
                        map.addPolyline(new PolylineOptions().addAll(points).width(12).color(Color.BLUE));
                        handler.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.onError();
                    }
                });
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(request);
    }
}
