package com.melravo.sdk.common;

/**
 * Development mode of the SDK: on while DebugConfig's debug mode is on.
 */
public class DevMode {
    public static boolean isEnabled() {
        return DebugConfig.isDebugMode();
    }
}
