/*
 * Stands in for TetheringManager's queries: the tethered interfaces come from a static array the
 * tests set, and fixed patterns for WiFi, USB and Bluetooth let a name such as rndis0 match.
 */
package com.evberel.intelli3g;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's tethering service, which Robolectric does not start (its TetheringManager waits
 * for it forever): a test sets the tethered interfaces.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {

	/**
	 * Static and shared across tests; ServiceTest resets it in setUp.
	 */
	static String[] tetheredIfaces = {};

	@Implementation
	protected String[] getTetheredIfaces() {
		return tetheredIfaces;
	}

	@Implementation
	protected String[] getTetherableWifiRegexs() {
		return new String[] { "wlan\\d" };
	}

	@Implementation
	protected String[] getTetherableUsbRegexs() {
		return new String[] { "rndis\\d" };
	}

	@Implementation
	protected String[] getTetherableBluetoothRegexs() {
		return new String[] { "bt-pan" };
	}
}
