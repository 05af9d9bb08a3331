/*
 * Lets tests see the module check as a device with the framework would: after StartExample.boot
 * the hooked answer comes back, after unhookAll the method's own answer does.
 */
package com.evberel.intelli3g;

import de.robv.android.xposed.XposedBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The Xposed framework's part in the app process: a call of PhoneMod.isModuleLoaded runs the
 * replacement that handleLoadPackage recorded, or the method itself when none was.
 */
@Implements(PhoneMod.class)
public class ShadowPhoneMod {

	@Implementation
	protected static boolean isModuleLoaded() throws Throwable {
		return (Boolean) XposedBridge.callHooked(PhoneMod.class.getName(), "isModuleLoaded", null,
				() -> Shadow.directlyOn(PhoneMod.class, "isModuleLoaded"));
	}
}
