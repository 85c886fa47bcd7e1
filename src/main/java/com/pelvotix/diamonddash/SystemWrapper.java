/*
 * Exposes one native method that returns a UUID string for this install.
 */
package com.pelvotix.diamonddash;

public class SystemWrapper {

	public static native String getFacebookEquivalentUUIDForThisInstall();
}
