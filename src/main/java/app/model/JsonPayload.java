/*
 * Bundles a JSONObject with a list of string tags; the setters store the references they are
 * given.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class JsonPayload {
    public JSONObject json;
    public ArrayList<String> tags;

    public JSONObject getJson() {
        return json;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }
}
