package es.zalridex.modumapi.models.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity that can be read from and written to a JSON object
 *
 */
public interface JSONizable {

    /**
     * Fills the entity from a JSON object
     * @param json      JSON object
     * @param withTags  true if tag values are parsed
     */
    void fromJSON(JSONObject json, boolean withTags);

    /**
     * Writes the entity to a JSON object
     * @return          JSON object
     */
    JSONObject toJSON() throws JSONException;
}
