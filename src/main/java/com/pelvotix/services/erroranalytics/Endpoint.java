package com.pelvotix.services.erroranalytics;

/**
 * The server endpoint a payload is sent to.
 */
public enum Endpoint
{
    Start,
    Error
}
