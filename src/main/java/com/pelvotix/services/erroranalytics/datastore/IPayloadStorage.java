package com.pelvotix.services.erroranalytics.datastore;

import com.pelvotix.services.erroranalytics.Endpoint;

import java.util.Set;

/**
 * Keeps payloads until they are sent to their endpoint.
 */
public interface IPayloadStorage
{
    void store(String content, Endpoint endpoint);

    Set<StoredPayload> getAll();

    void delete(StoredPayload payload);
}
