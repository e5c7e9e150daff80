/*
 * Builds a named working zone from an object whose geometry.coordinates holds one array of points
 * per sub-zone, each becoming a SingleZone. The geometry type is always POLYGON whatever the JSON
 * says. Parse errors are swallowed, leaving the fields assigned up to that point.
 */
package rendadex.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkingZone extends RendadexEntity {
    private int id;
    private String name;
    private geometryType geometry;
    /**
     * Created before the try, so it is never null, even when parsing fails early.
     */
    private ArrayList<SingleZone> singleZones;

    private final String JSON_ID = "id";
    private final String JSON_NAME = "name";
    private final String JSON_COORDINATES = "coordinates";
    private final String JSON_GEOMETRY = "geometry";

    public enum geometryType{
        POLYGON
    }

    public WorkingZone(JSONObject object){
        singleZones = new ArrayList<>();
        try{
            // If id has the wrong type, name and geometry stay null. If name fails, geometry stays
            // null.
            this.id = object.isNull(JSON_ID) ? 0 : object.getInt(JSON_ID);
            this.name = object.isNull(JSON_NAME) ? "" : object.getString(JSON_NAME);
            this.geometry = geometryType.POLYGON;

            JSONObject geometry_json_object = object.isNull(JSON_GEOMETRY) ? null : object.getJSONObject(JSON_GEOMETRY);
            // A missing geometry or coordinates key yields an empty array, so the zone has no
            // sub-zones. For example, "coordinates": [[[a,b],[c,d]]] gives one SingleZone with two
            // points.
            JSONArray coordinates = (geometry_json_object != null) && (!geometry_json_object.isNull(JSON_COORDINATES))
                    ? geometry_json_object.getJSONArray(JSON_COORDINATES) : new JSONArray();
            for(int i = 0; i < coordinates.length(); i++)
                this.singleZones.add(new SingleZone(coordinates.getJSONArray(i)));

        }catch (Exception e){}
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public geometryType getGeometry() {
        return geometry;
    }

    public ArrayList<SingleZone> getSingleZones() {
        return singleZones;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
