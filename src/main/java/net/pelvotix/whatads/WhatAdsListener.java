/*
 * Receives each changed Status that WhatAds passes to its listeners.
 */
package net.pelvotix.whatads;

public interface WhatAdsListener {
    void onStatusUpdate(Status status);
}
