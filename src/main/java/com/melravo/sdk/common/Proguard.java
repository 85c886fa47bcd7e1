package com.melravo.sdk.common;

/**
 * Marker interfaces that tell the shrinker what to keep: Keep keeps the class and its members,
 * KeepMethods keeps the public methods.
 */
public interface Proguard {
    interface Keep {
    }

    interface KeepMethods {
    }
}
