/*
 * Describes one stack frame that serialises to JSON, and holds the file, method and line it was
 * built with; it has no setters.
 */
package com.pelvotix.services.erroranalytics.globalerrorhandling;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of a reported stack trace: file, "Class.method" and line number.
 */
public class EAStackTraceElement implements IJSONSerializable
{
    private String file;
    private String method;
    private int line;

    public EAStackTraceElement(String file, String method, int line)
    {
        this.file = file;
        this.method = method;
        this.line = line;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        // Each call builds a new object. org.json drops a key whose value is null, so a null file
        // or method is left out, not written as null.
        JSONObject json = new JSONObject();
        json.put("file", file);
        json.put("method", method);
        json.put("line", line);

        return json;
    }
}
