/*
 * Turns a JSON array of point arrays into a list of MapPoint objects for one zone.
 */
package rendadex.entities;

import java.util.ArrayList;

import org.json.JSONArray;

public class SingleZone {
    private ArrayList<MapPoint> coordinates;

    public ArrayList<MapPoint> getCoordinates() {
        return coordinates;
    }

    /**
     * A failing element, such as one that is not an array, silently ends the loop and keeps the
     * points read before it. An empty array gives an empty list.
     */
    public SingleZone(JSONArray array) {
        coordinates = new ArrayList<>();
        try{
            for(int i = 0; i < array.length(); i++){
                coordinates.add(new MapPoint(array.getJSONArray(i)));
            }
        }
        catch (Exception e){

        }
    }
}
