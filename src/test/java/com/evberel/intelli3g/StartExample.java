/*
 * Replays a device start for the tests: boot creates the module's hook object, lets it hook,
 * replays the phone creation and the app's package load, after which the settings screen can be
 * opened and used. The static helpers serve the other test classes through a static import:
 * reading the preferred mode, finding the settings fragment and its preferences, and tapping one.
 * The start test prints the screen tree, flips the mode switch and prints the log screen.
 */
package com.evberel.intelli3g;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example: a device with the module enabled boots, then the user opens the app.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	public static final String PHONE_FACTORY = "com.android.internal.telephony.PhoneFactory";

	/**
	 * What the device does before the user opens the app: the framework loads the module named in
	 * assets/xposed_init and calls initZygote, the phone process makes its phone(s), and the app
	 * process loads the app's package.
	 */
	static void boot(String phoneFactory, String makePhoneMethod) throws Throwable {
		// Clears hooks from an earlier boot, so each boot starts from none and no hook is
		// registered twice.
		XposedBridge.unhookAll();
		Application app = RuntimeEnvironment.getApplication();
		// The first line names the hook class; it needs a no-argument constructor and must
		// implement both hook interfaces, or the casts below throw.
		String module = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
		Object hook = Class.forName(module).getDeclaredConstructor().newInstance();
		((IXposedHookZygoteInit) hook).initZygote(new IXposedHookZygoteInit.StartupParam());
		// Robolectric can make no real phone, so only the recorded callbacks run.
		XposedBridge.callHooked(phoneFactory, makePhoneMethod, null, null, app);
		// The app's own package name and class loader, so the hook acts as it would in the app's
		// process.
		XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.packageName = app.getPackageName();
		lpparam.classLoader = app.getClassLoader();
		((IXposedHookLoadPackage) hook).handleLoadPackage(lpparam);
	}

	/**
	 * Returns 0 when the setting was never written, which the tests take as the starting mode.
	 */
	static int preferredNetworkMode() {
		return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "preferred_network_mode", 0);
	}

	static Intelli3GPreferenceFragment settings(Activity activity) {
		// The activity puts the fragment into android.R.id.content, so this cast holds only for
		// that activity.
		return (Intelli3GPreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static Preference pref(Activity activity, int keyId) {
		return settings(activity).findPreference(activity.getString(keyId));
	}

	/** A user's tap on a preference of the settings screen. */
	static void tap(Activity activity, Preference preference) {
		// performClick with the screen as parent runs the preference's click and change handling;
		// the idle lets posted work finish before the caller checks.
		preference.performClick(settings(activity).getPreferenceScreen());
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void start() throws Throwable {
		boot(PHONE_FACTORY, "makeDefaultPhone");
		Activity activity = Robolectric.setupActivity(Intelli3GActivity.class);
		Intelli3GPreferenceFragment fragment = settings(activity);
		System.out.println("== Settings screen, enabled: " + fragment.getPreferenceScreen().isEnabled());
		print(fragment.getPreferenceScreen(), "");

		TwoStatePreference toggle = (TwoStatePreference) pref(activity, R.string.settings_toggle_mode_key);
		System.out.println("== Mode switch " + (toggle.isChecked() ? "on" : "off") + ", preferred_network_mode " + preferredNetworkMode());
		tap(activity, toggle);
		System.out.println("== Mode switch " + (toggle.isChecked() ? "on" : "off") + ", preferred_network_mode " + preferredNetworkMode());

		shadowOf(activity).clickMenuItem(R.id.action_log);
		Activity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) log.findViewById(R.id.log_list);
		System.out.println("== Log screen");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(list.getAdapter().getItem(i));
		}
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// Title, then the summary when there is one, then [x] or [ ] for a two-state
			// preference.
			System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? " | " + preference.getSummary() : "")
					+ (preference instanceof TwoStatePreference ? " [" + (((TwoStatePreference) preference).isChecked() ? "x" : " ") + "]" : ""));
			// Nested groups print below their parent, indented two more spaces.
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
