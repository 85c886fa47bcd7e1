/*
 * Returns fixed SDK build metadata as strings: a build timestamp, a numeric version code and a
 * version name.
 */
package com.melravo.sdk;

public class BuildInfo {
    public static String getSdkBuildDate() {
        return "Tue Apr 28 12:36:45 IDT 2020";
    }

    public static String getVersionCode() {
        return "1005009";
    }

    public static String getVersionName() {
        return "1.5.9";
    }
}
