/*
 * Robolectric tests that drive the module end to end: boot from StartExample starts a phone
 * factory method, a broadcast carrying a network type is sent, and the main looper is idled. The
 * tests then check the mode that preferredNetworkMode reports, the NetUtils flags, the Xposed log
 * and, on dual-SIM, the type each stub phone recorded. A dual-SIM run needs its preference key
 * stored before boot. One test sends from another package's context and expects no change.
 */
package com.evberel.intelli3g;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.android.internal.telephony.msim.MSimPhoneFactory;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.evberel.intelli3g.StartExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XposedModuleTest {

	/**
	 * The Robolectric application: it sends the broadcasts and holds the default preferences that
	 * the dual-SIM tests write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void changeNetworkType(int networkType) {
		changeNetworkType(app, networkType);
	}

	private void changeNetworkType(Context sender, int networkType) {
		sender.sendBroadcast(new Intent("action.intelli3g.CHANGE_NETWORK_TYPE").putExtra("extra.intelli3g.NETWORK_TYPE", networkType));
		// Robolectric queues broadcasts on the main looper, so without idling no receiver would
		// have run before the assertions.
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void plainDeviceSwitchSetsPreferredNetworkMode() throws Throwable {
		boot(PHONE_FACTORY, "makeDefaultPhone");
		changeNetworkType(1);
		assertEquals(1, preferredNetworkMode());
		NetUtils utils = new NetUtils(app);
		assertTrue(utils.isLM());
		assertFalse(utils.isHM());
		// Robolectric makes no real phone, so asking it to switch fails and is logged
		assertTrue(ShadowLog.getLogsForTag("Xposed").get(0).msg.contains("setPreferredNetworkType failed"));
		changeNetworkType(0);
		assertTrue(utils.isHM());
	}

	@Test
	public void anotherAppCannotSwitch() throws Throwable {
		boot(PHONE_FACTORY, "makeDefaultPhone");
		changeNetworkType(1);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		// Asks for 0 from the other package's context, and the mode of 1 set above must stay.
		changeNetworkType(app.createPackageContext(other.packageName, 0), 0);
		assertEquals(1, preferredNetworkMode());
	}

	private void dualSim(int keyId, String phoneFactory, int networkType) throws Throwable {
		// commit() writes at once, so the key is stored before boot runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), true).commit();
		boot(phoneFactory, "makeMultiSimDefaultPhone");
		changeNetworkType(networkType);
		assertEquals(networkType, preferredNetworkMode());
		// Both slots must record the type, so the switch has to reach each of the two stub phones.
		assertEquals(networkType, MSimPhoneFactory.getPhone(0).preferredNetworkType);
		assertEquals(networkType, MSimPhoneFactory.getPhone(1).preferredNetworkType);
	}

	@Test
	public void motoDualSimHooksItsFactoryAndSwitchesBothPhones() throws Throwable {
		// The Moto factory stub subclasses the Samsung one, so getPhone reads the same two phones
		// in both tests.
		dualSim(R.string.settings_moto_dual_sim_support_key, "com.codeaurora.telephony.msim.MSimPhoneFactory", 9);
	}

	@Test
	public void samsungDualSimHooksItsFactoryAndSwitchesBothPhones() throws Throwable {
		dualSim(R.string.settings_samsung_dual_sim_support_key, "com.android.internal.telephony.msim.MSimPhoneFactory", 10);
	}

	@Test
	public void loadPackageMarksOnlyTheAppAsActive() throws Throwable {
		// Clears the hooks that earlier tests recorded in XposedBridge's static map, so this test
		// starts with none.
		XposedBridge.unhookAll();
		XC_LoadPackage.LoadPackageParam other = new XC_LoadPackage.LoadPackageParam();
		other.packageName = "com.android.phone";
		other.classLoader = app.getClassLoader();
		new Xposed3GHook().handleLoadPackage(other);
		assertFalse(PhoneMod.isModuleLoaded());
		boot(PHONE_FACTORY, "makeDefaultPhone");
		assertTrue(PhoneMod.isModuleLoaded());
	}
}
