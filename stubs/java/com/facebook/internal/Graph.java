// Stand-in for Facebook's Graph API server (the SDK has no such class): a small in-memory graph that
// a run (a JSON file named by the system property facebook.graph) or a test fills, and that the
// stand-in's requests, logins and dialogs read and write.
package com.facebook.internal;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {

    /**
     * Objects by id, e.g. {"me":"1", "1":{"id":"1","name":"Ann","friends":["2"]}, "2":{...}}.
     * An array of ids under a name is that object's edge (friends, invitable_friends, apprequests,
     * feed); "me" names the user that the login screen signs in.
     */
    public static JSONObject data = new JSONObject();

    private static long lastId = 1000;

    static {
        String file = System.getProperty("facebook.graph");
        if (file != null) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException("Can't read the Facebook graph " + file, e);
            }
        }
    }

    /** The id of the user that signs in, or null when the graph has none. */
    public static synchronized String user() {
        return data.optString("me", null);
    }

    /**
     * Answers a request for the user userId (null: no valid session) holding the given
     * permissions: a path "id", "id/edge" or "" with the "ids" parameter, "me" standing for the
     * user; "fields" picks the fields, "limit" caps an edge. Throws for what the graph lacks.
     */
    public static synchronized JSONObject answer(String userId, Collection<String> permissions,
        String path, Bundle parameters, HttpMethod method) {
        if (userId == null) {
            throw new FacebookException("An active access token must be used");
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        try {
            if (method == HttpMethod.DELETE) {
                object(path);
                data.remove(path);
                for (Iterator<String> ids = data.keys(); ids.hasNext(); ) {
                    JSONObject object = data.optJSONObject(ids.next());
                    if (object != null) {
                        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                            JSONArray edge = object.optJSONArray(names.next());
                            for (int i = edge == null ? -1 : edge.length() - 1; i >= 0; i--) {
                                if (path.equals(edge.optString(i))) {
                                    edge.remove(i);
                                }
                            }
                        }
                    }
                }
                return new JSONObject().put("success", true);
            }
            if (method != HttpMethod.GET) {
                throw new FacebookException("Unsupported " + method + " request: " + path);
            }
            if (path.isEmpty()) {
                String ids = parameters == null ? null : parameters.getString("ids");
                if (ids == null) {
                    throw new FacebookException("No node specified");
                }
                JSONObject result = new JSONObject();
                for (String id : ids.split("\\s*,\\s*")) {
                    result.put(id, fields(id, fields));
                }
                return result;
            }
            String[] parts = path.split("/");
            String id = parts[0].equals("me") ? userId : parts[0];
            if (parts.length == 1) {
                return fields(id, fields);
            }
            if (parts.length > 2) {
                throw new FacebookException("Unknown path: " + path);
            }
            if (parts[1].endsWith("friends") && !permissions.contains("user_friends")) {
                throw new FacebookException("The user_friends permission is required: " + path);
            }
            JSONArray ids = object(id).optJSONArray(parts[1]);
            if (ids == null) {
                throw new FacebookException("Tried accessing nonexisting field: " + path);
            }
            String limit = parameters == null ? null : parameters.getString("limit");
            int count = limit == null ? ids.length() : Math.min(Integer.parseInt(limit), ids.length());
            JSONArray list = new JSONArray();
            for (int i = 0; i < count; i++) {
                list.put(fields(ids.getString(i), fields));
            }
            return new JSONObject().put("data", list);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    /** Adds the object with a new id and lists it under the edge of each owner; returns the id. */
    public static synchronized String create(JSONObject object, String edge,
        Collection<String> owners) {
        try {
            for (String owner : owners) {
                object(owner);
            }
            String id;
            do {
                id = String.valueOf(++lastId);
            } while (data.has(id));
            data.put(id, object.put("id", id));
            for (String owner : owners) {
                JSONObject ownerObject = data.getJSONObject(owner);
                if (!ownerObject.has(edge)) {
                    ownerObject.put(edge, new JSONArray());
                }
                ownerObject.getJSONArray(edge).put(id);
            }
            return id;
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    private static JSONObject object(String id) {
        JSONObject object = data.optJSONObject(id);
        if (object == null) {
            throw new FacebookException("Unknown object: " + id);
        }
        return object;
    }

    private static JSONObject fields(String id, String fields) throws JSONException {
        JSONObject object = object(id);
        if (fields == null) {
            return new JSONObject(object.toString()).put("id", id);
        }
        JSONObject result = new JSONObject().put("id", id);
        for (String field : fields.trim().split("\\s*,\\s*")) {
            if (object.has(field)) {
                result.put(field, object.get(field));
            }
        }
        return result;
    }
}
