/*
 * Holds the app's version, technical version and bundle id, and serializes them into a JSON object
 * under the keys version, technicalVersion and bundleId.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements IJSONSerializable
{
    private String version;
    private String technicalVersion;
    private String bundleId;

    /**
     * Replaces a null or empty argument with placeholder text. Because of this, all three keys are
     * always present in toJSON, since org.json drops a key whose value is put as null.
     */
    public AppInfo(String version, String technicalVersion, String bundleId)
    {
        if(version == null || version.equals("") ) {
            this.version = "Unknown";
        }else {
            this.version = version;
        }

        this.technicalVersion = technicalVersion;
        if ( this.technicalVersion == null || technicalVersion.equals("") ) {
            this.technicalVersion = "<no technical version set>";
        }

        this.bundleId = bundleId;
        if( this.bundleId == null || bundleId.equals("") ) {
            this.bundleId = "<no bundle id set>";
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("technicalVersion", technicalVersion);
        json.put("bundleId", bundleId);

        return json;
    }
}
