/*
 * Base type whose only member, toJson, each subclass implements to render itself as a JSONObject.
 */
package rendadex.entities;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RendadexEntity {

    abstract public JSONObject toJson() throws JSONException;

}
