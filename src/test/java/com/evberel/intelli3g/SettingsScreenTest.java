/*
 * Exercises the settings screen hosted by Intelli3GActivity and the log screen its menu opens.
 * Whether the screen is usable depends on the module's hooks having run before it opens; taps on
 * preferences are checked through the preferred network mode, the service starts and stops, the
 * toasts and dialogs shown, and the values the Prefs classes read back. AsyncTasks run inline, so
 * work a tap starts has finished when the test looks. The log file's newest-first order and its
 * trimming past about 100 KB are checked as well.
 */
package com.evberel.intelli3g;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.preference.SeekBarPreference;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import com.evberel.intelli3g.prefs.Prefs;
import com.evberel.intelli3g.prefs.PrefsHM;
import com.evberel.intelli3g.prefs.PrefsLM;

import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.evberel.intelli3g.StartExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Any background loading the screen starts finishes on the calling thread before the next
		// line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Makes ActivityManager report Intelli3GService as running, which the screen shows as the
	 * service switch being on.
	 */
	private void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, Intelli3GService.class);
		shadowOf((ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	private Activity activeScreen() throws Throwable {
		// The hooks must be in place before the activity is created, since the module check
		// happens as the screen opens.
		boot(PHONE_FACTORY, "makeDefaultPhone");
		return Robolectric.setupActivity(Intelli3GActivity.class);
	}

	private boolean checked(Activity activity, int keyId) {
		return ((TwoStatePreference) pref(activity, keyId)).isChecked();
	}

	private String nextService(boolean started) {
		// Each call takes the next entry from the queue, so successive calls read starts or stops
		// in order; null when none is left.
		Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void withoutModuleScreenIsDisabledBehindErrorDialog() {
		// With no hooks the module counts as not loaded: the screen is disabled, an error dialog
		// shows, the service switch is off and a stop of the service is requested.
		XposedBridge.unhookAll();
		Activity activity = Robolectric.setupActivity(Intelli3GActivity.class);
		assertFalse(settings(activity).getPreferenceScreen().isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.error_message), shadowOf(dialog).getMessage());
		assertFalse(checked(activity, R.string.settings_service_enable_key));
		assertEquals(Intelli3GService.class.getName(), nextService(false));
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("not_supported"));
	}

	@Test
	public void withModuleControlsShowModeAndService() throws Throwable {
		boot(PHONE_FACTORY, "makeDefaultPhone");
		// Mode 1 is the low side, so the mode switch must show off.
		android.provider.Settings.Global.putInt(app.getContentResolver(), "preferred_network_mode", 1);
		serviceRunning();
		Activity activity = Robolectric.setupActivity(Intelli3GActivity.class);
		assertTrue(settings(activity).getPreferenceScreen().isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(checked(activity, R.string.settings_toggle_mode_key));
		assertTrue(checked(activity, R.string.settings_service_enable_key));
		assertEquals("2G: GSM only", pref(activity, R.string.settings_low_mode_key).getSummary());
		assertEquals("3G: WCDMA preferred", pref(activity, R.string.settings_high_mode_key).getSummary());
	}

	@Test
	public void modeSwitchSwitchesAndLogs() throws Throwable {
		Activity activity = activeScreen();
		assertTrue(checked(activity, R.string.settings_toggle_mode_key));
		// The switch starts on at mode 0; each tap flips the mode and logs the target.
		tap(activity, pref(activity, R.string.settings_toggle_mode_key));
		assertEquals(1, preferredNetworkMode());
		assertTrue(new NetUtils(app).readLogs().get(0).endsWith("switch to 2G(1)"));
		tap(activity, pref(activity, R.string.settings_toggle_mode_key));
		assertEquals(0, preferredNetworkMode());
		assertTrue(new NetUtils(app).readLogs().get(0).endsWith("switch to 3G(0)"));
	}

	@Test
	public void serviceSwitchStartsStopsAndRestarts() throws Throwable {
		Activity activity = activeScreen();
		// Drops the starts left by opening the screen, so the first read sees only the tap's
		// effect.
		shadowOf(app).clearStartedServices();
		tap(activity, pref(activity, R.string.settings_service_enable_key));
		assertEquals(Intelli3GService.class.getName(), nextService(true));
		tap(activity, pref(activity, R.string.settings_service_enable_key));
		assertEquals(Intelli3GService.class.getName(), nextService(false));
		// The third tap turns the service on again; with it running, each foreground option
		// restarts it, seen as a stop followed by a start.
		tap(activity, pref(activity, R.string.settings_service_enable_key));
		serviceRunning();
		for (int key : new int[] { R.string.settings_service_foreground_enable_key, R.string.settings_service_foreground_hide_status_key }) {
			shadowOf(app).clearStartedServices();
			tap(activity, pref(activity, key));
			assertEquals(Intelli3GService.class.getName(), nextService(false));
			assertEquals(Intelli3GService.class.getName(), nextService(true));
		}
	}

	@Test
	public void modeListAppliesOnlyOnItsSide() throws Throwable {
		serviceRunning();
		Activity activity = activeScreen();
		shadowOf(app).clearStartedServices();
		ListPreference high = (ListPreference) pref(activity, R.string.settings_high_mode_key);
		// setValue stores the value and the idle lets the change listener run; the device is on
		// the high side, so the new high mode 9 is written and the service is started again.
		high.setValue("9");
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("4G: LTE/GSM/WCDMA", high.getSummary());
		assertEquals(9, preferredNetworkMode());
		assertEquals(Intelli3GService.class.getName(), nextService(true));
		ListPreference low = (ListPreference) pref(activity, R.string.settings_low_mode_key);
		// A new low mode leaves the written mode at 9, since the device is not on the low side,
		// yet the service still gets a start.
		low.setValue("2");
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("3G: WCDMA only", low.getSummary());
		assertEquals(9, preferredNetworkMode());
		assertEquals(Intelli3GService.class.getName(), nextService(true));
	}

	@Test
	public void highModeTriggersAreExclusive() throws Throwable {
		Activity activity = activeScreen();
		int screenOn = R.string.settings_hm_on_screen_on_key, unlock = R.string.settings_hm_on_unlock_key,
				apps = R.string.settings_hm_apps_monitor_key;
		// A tap toggles, so each row's first key must be off beforehand; the rows are ordered so
		// the previous row's choice is turned off by this one.
		int[][] steps = { { apps, unlock, screenOn }, { screenOn, apps }, { apps, screenOn }, { unlock, apps, screenOn } };
		for (int[] step : steps) {
			tap(activity, pref(activity, step[0]));
			assertTrue(checked(activity, step[0]));
			for (int i = 1; i < step.length; i++) {
				assertFalse(checked(activity, step[i]));
			}
		}
	}

	@Test
	public void dualSimOptionsAreExclusiveWithToasts() throws Throwable {
		Activity activity = activeScreen();
		tap(activity, pref(activity, R.string.settings_moto_dual_sim_support_key));
		tap(activity, pref(activity, R.string.settings_samsung_dual_sim_support_key));
		assertFalse(checked(activity, R.string.settings_moto_dual_sim_support_key));
		assertTrue(checked(activity, R.string.settings_samsung_dual_sim_support_key));
		// Two taps leave three toasts, the last saying dual SIM is enabled; switching Samsung off
		// shows the disabled message.
		assertEquals(3, shadowOf(app).getShownToasts().size());
		assertEquals(app.getString(R.string.toast_multisim_enabled), ShadowToast.getTextOfLatestToast());
		tap(activity, pref(activity, R.string.settings_samsung_dual_sim_support_key));
		assertEquals(app.getString(R.string.toast_multisim_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutLinksOpenTheBrowser() throws Throwable {
		Activity activity = activeScreen();
		for (int key : new int[] { R.string.settings_about_support_key, R.string.settings_about_donate_key,
				R.string.settings_about_gplus_key, R.string.settings_about_translations_key, R.string.settings_about_faq_key }) {
			tap(activity, pref(activity, key));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// Only the scheme is checked, so any http or https link passes.
			assertTrue(intent.getData().getScheme().startsWith("http"));
		}
	}

	@Test
	public void appsListLoadsSortedAppsAndStoresPicks() throws Throwable {
		// Installed in reverse order of label, so the sorting is observable.
		for (String name : new String[] { "Zeta", "Alpha" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = "org.example." + name.toLowerCase();
			info.applicationInfo = new android.content.pm.ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		Activity activity = activeScreen();
		android.preference.MultiSelectListPreference apps = (android.preference.MultiSelectListPreference) pref(activity, R.string.settings_hm_apps_key);
		// The tap fills the list's entries with the installed apps and opens its dialog.
		tap(activity, apps);
		List<CharSequence> entries = Arrays.asList(apps.getEntries());
		List<CharSequence> sorted = new ArrayList<>(entries);
		sorted.sort(Comparator.comparing(Object::toString));
		assertEquals(sorted, entries);
		assertTrue(entries.containsAll(List.of("Alpha", "Zeta")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.getListView();
		int alpha = entries.indexOf("Alpha");
		// Picks Alpha and confirms; the stored set holds its package name, not its label.
		list.performItemClick(list.getChildAt(alpha), alpha, alpha);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Collections.singleton("org.example.alpha"), new PrefsHM(app).apps());
	}

	@Test
	public void everySettingIsOfferedAndStoredInItsType() throws Throwable {
		Activity activity = activeScreen();
		// Every string resource ending in _key must name a preference on the screen; the field
		// name labels a failure.
		for (Field field : R.string.class.getFields()) {
			if (field.getName().endsWith("_key")) {
				assertNotNull(field.getName(), pref(activity, field.getInt(null)));
			}
		}
		int[] ints = { R.string.settings_screen_off_key, R.string.settings_traffic_monitor_threshold_key, R.string.settings_signal_strength_key };
		for (int i = 0; i < ints.length; i++) {
			((SeekBarPreference) pref(activity, ints[i])).setProgress(i + 2);
		}
		PrefsLM prefsLM = new PrefsLM(app);
		assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(prefsLM.screenOffDelay(), prefsLM.monitorThreshold(), prefsLM.signalStrength()));
		for (Object prefs : new Object[] { new Prefs(app), new PrefsHM(app), prefsLM }) {
			// Calls every public no-argument getter of the three Prefs classes, so a getter that
			// reads a key stored with another type throws and fails the test.
			for (Method getter : prefs.getClass().getDeclaredMethods()) {
				if (getter.getParameterCount() == 0 && java.lang.reflect.Modifier.isPublic(getter.getModifiers())) {
					getter.invoke(prefs);
				}
			}
		}
	}

	@Test
	public void logScreenFromMenuShowsNewestFirstAndClears() {
		NetUtils utils = new NetUtils(app);
		utils.clearLogs();
		utils.writeLog("first");
		utils.writeLog("second");
		Activity activity = Robolectric.setupActivity(Intelli3GActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_log);
		// Built from the intent the menu item started; the newest entry sits above the older one
		// at the end of the list.
		Activity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) log.findViewById(R.id.log_list);
		int count = list.getAdapter().getCount();
		assertTrue(((String) list.getAdapter().getItem(count - 2)).endsWith("second"));
		assertTrue(((String) list.getAdapter().getItem(count - 1)).endsWith("first"));
		shadowOf(log).clickMenuItem(R.id.action_clear);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void logFileKeepsNewestHalfPast100KB() {
		NetUtils utils = new NetUtils(app);
		utils.clearLogs();
		char[] filler = new char[1000];
		Arrays.fill(filler, 'x');
		for (int i = 0; i <= 102; i++) {
			utils.writeLog(i + " " + new String(filler));
		}
		List<String> logs = utils.readLogs();
		assertTrue(logs.size() > 40 && logs.size() < 60);
		assertTrue(logs.get(0).contains(" 102 x"));
		assertTrue(app.getFileStreamPath("intelli3g.log").length() < 60 * 1024);
	}
}
