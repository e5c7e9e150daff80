/*
 * Parses an id/label pair from JSON, either one object at a time or for each element of an array.
 * A null object gives id -1 and an empty label. An object whose id is missing or null gives id 0
 * instead, so the two cases can be told apart.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fleet  extends RendadexEntity {
        private final String JSON_ID = "id";
        private final String JSON_LABEL = "label";
        private int id;
        private String label;

        /**
         * A null object is accepted rather than rejected. It yields the -1 id, and a bad field
         * value throws InitFromJSONException.
         */
        public Fleet(JSONObject jsonObject) throws InitFromJSONException {
                super();
                if(jsonObject == null) {
                        this.id = -1;
                        this.label = "";
                }else {
                        try {
                                this.id = jsonObject.isNull(JSON_ID) ? 0 : jsonObject.getInt(JSON_ID);
                                this.label = jsonObject.isNull(JSON_LABEL) ? "" : jsonObject.getString(JSON_LABEL);
                        }catch(Exception e) {
                                Log.d("FleetClass","Init from jsonObject exception generated");
                                throw new InitFromJSONException();
                        }
                }
        }

        /**
         * A null array gives an empty list. Any failing element aborts the whole call.
         */
        public static  ArrayList<Fleet> create_Fleet_from_jsonArray(JSONArray a) throws InitFromJSONException {
                Log.d("FleetClass","Static init from array function exception generated");

                ArrayList<Fleet> fleets = new ArrayList<Fleet>();
                if(a == null)
                        return fleets;
                try {
                        for (int i =0; i < a.length(); i++) {
                                // getJSONObject throws for a JSON-null or non-object element, so
                                // such an element ends the call with InitFromJSONException and
                                // never reaches the constructor's null branch.
                                JSONObject j = a.getJSONObject(i);
                                fleets.add(new Fleet(j));
                        }
                }catch(Exception e) {
                        Log.d("FleetClass","Static init from array function exception generated");
                        throw new InitFromJSONException();
                }
                return fleets;
        }

        public int getId() {
                return id;
        }

        public void setId(int id) {
                this.id = id;
        }

        public String getLabel() {
                return label;
        }

        public void setLabel(String label) {
                this.label = label;
        }

        @Override
        public JSONObject toJson() throws JSONException {
                return null;
        }
}
