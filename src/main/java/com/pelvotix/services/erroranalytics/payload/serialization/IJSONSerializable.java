/*
 * Contract for types that turn themselves into an org.json JSONObject.
 */
package com.pelvotix.services.erroranalytics.payload.serialization;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONSerializable
{
    JSONObject toJSON() throws JSONException;
}
