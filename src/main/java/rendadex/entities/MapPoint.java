package rendadex.entities;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A point on the map. Zones send each point as a GeoJSON pair [longitude, latitude]; scooters
 * give latitude and longitude as separate fields.
 */
public class MapPoint {
    private double latitude;
    private double longitude;

    public MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapPoint(JSONArray lngLat) throws JSONException {
        this(lngLat.getDouble(1), lngLat.getDouble(0));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
