/*
 * Values that providers pass through notifyObservers to report ad availability and interstitial
 * display.
 */
package net.pelvotix.whatads;

public enum Status
{
	AVAILABLE,
	NOT_AVAILABLE,
	CANCELED,
	FINISHED,
	VIEW_CAP_REACHED,
	NO_CONFIGURATION,
	CONFIGURATION_LOADED,
	INTERSTITIAL_APPEAR,
	INTERSTITIAL_CLOSED,
	INITIAL_INTERSTITIAL_APPEAR,
	INITIAL_INTERSTITIAL_CLOSED,
	INITIAL_INTERSTITIAL_LOADED
}
