// Stand-in for the Facebook SDK 3.x GraphObject: a Graph answer's JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject innerJSONObject;

    public GraphObject(JSONObject innerJSONObject) {
        this.innerJSONObject = innerJSONObject;
    }

    public JSONObject getInnerJSONObject() {
        return innerJSONObject;
    }

    public Object getProperty(String propertyName) {
        return innerJSONObject.opt(propertyName);
    }
}
