package com.pelvotix.services.erroranalytics.datastore;

import com.pelvotix.services.erroranalytics.Endpoint;

/**
 * Equality covers handle, content and endpoint, so the set from getAll treats two files as one
 * only if all three match.
 */
public class StoredPayload
{
    private Object handle;
    private String content;
    private Endpoint endpoint;

    /**
     * Payload read from your save media like the hard drive or a data base
     *
     * @param payload The raw payload to be send out to server
     * @param endpoint The endpoint the payload will be send to
     * @param handle A handle for your own usage in the delete method
     */
    public StoredPayload(String payload, Endpoint endpoint, Object handle)
    {
        this.handle = handle;
        this.content = payload;
        this.endpoint = endpoint;
    }

    /**
     * Get the raw payload which will be send to the server
     * @return The payload
     */
    public String getContent()
    {
        return content;
    }

    /**
     * Get the handle for this storage
     * @return The handle
     */
    public Object getHandle()
    {
        return handle;
    }

    /**
     * Get the endpoint where the payload will be send to
     * @return The endpoint
     */
    public Endpoint getEndpoint()
    {
        return endpoint;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof StoredPayload)) return false;

        StoredPayload that = (StoredPayload) o;

        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        // Endpoint is an enum, so identity comparison is enough.
        if (endpoint != that.endpoint) return false;
        if (handle != null ? !handle.equals(that.handle) : that.handle != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, which keeps equal objects at equal hash codes.
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        return result;
    }
}
