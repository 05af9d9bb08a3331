/*
 * Drives Intelli3GService under Robolectric through its triggers (screen, unlock, power, WiFi,
 * mobile data, alarms and notification actions) and checks the preferred network mode it writes,
 * the log lines, the alarms and the notification it leaves. Each test starts from a booted module
 * and a cleared log, with data enabled, no tethering and the screen on. A system broadcast is sent
 * to the app, the services its receivers start are collected, and each collected action is
 * replayed into the live service through its controller; this is how a broadcast reaches the
 * service here. Mode 0 is logged as 3G and mode 1 as 2G.
 */
package com.evberel.intelli3g;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evberel.intelli3g.receiver.BootBroadcastReceiver;
import com.evberel.intelli3g.receiver.UpgradedBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;

import static com.evberel.intelli3g.StartExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Prefix of every service action; broadcast strips it so the tests compare short names such as
	 * EVENT_SCREEN_OFF.
	 */
	private static final String ACTION = "action.intelli3g.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TelephonyManager tm = app.getSystemService(TelephonyManager.class);
	/**
	 * Set by start; while it is null, broadcast only collects the started services and delivers
	 * nothing.
	 */
	private ServiceController<Intelli3GService> controller;

	@Before
	public void setUp() throws Throwable {
		// Runs the module's hooks, so the service sees a device where the module is loaded.
		boot(PHONE_FACTORY, "makeDefaultPhone");
		// The log is newest first, so assertLast must see only this test's entries.
		new NetUtils(app).clearLogs();
		// Static and shared by every test, so it is reset here; otherwise a test that sets a
		// tethered interface would leak it into the next.
		ShadowTetheringManager.tetheredIfaces = new String[0];
		// Maps the default data subscription to the same manager, so the data state set on tm is
		// also what a per-subscription lookup sees.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(true);
		screen(true);
	}

	/**
	 * Any value that is not a Boolean is cast to Integer, so passing another type throws
	 * ClassCastException.
	 */
	private void set(int keyId, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean) editor.putBoolean(app.getString(keyId), (Boolean) value);
		else editor.putInt(app.getString(keyId), (Integer) value);
		editor.commit();
	}

	private void screen(boolean on) {
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
	}

	private void mode(int networkType) {
		// Writes the mode the way the system would, then idles the main looper so observers of
		// this setting, the service's included, run before the test goes on.
		Settings.Global.putInt(app.getContentResolver(), "preferred_network_mode", networkType);
		shadowOf(app.getMainLooper()).idle();
	}

	private Intelli3GService start() {
		// create runs only onCreate; commands arrive later through send, which needs this
		// controller.
		controller = Robolectric.buildService(Intelli3GService.class).create();
		return controller.get();
	}

	/** The service gets the action, as from an alarm, a notification action or a receiver. */
	private void send(String action) {
		// Flags 0 and start id 1; the idle afterwards runs anything the command posted to the main
		// looper.
		controller.withIntent(new Intent(ACTION + action)).startCommand(0, 1);
		shadowOf(app.getMainLooper()).idle();
	}

	/** A system broadcast; what the receivers start reaches the service. Returns the actions. */
	private List<String> broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(app.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		// The queue is read until empty, so a start made while an earlier action is being handled
		// is collected and delivered too.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			// Every started intent is expected to carry the prefix; a null action would throw
			// here.
			actions.add(next.getAction().substring(ACTION.length()));
			if (controller != null) send(actions.get(actions.size() - 1));
		}
		return actions;
	}

	private void wifi(boolean connected) {
		// The active network becomes a connected WiFi or mobile network, and the broadcast must
		// yield exactly one EVENT_CONNECTIVITY_CHANGE or the test fails.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
		assertEquals(List.of("EVENT_CONNECTIVITY_CHANGE"), broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void data(boolean enabled) {
		shadowOf(tm).setDataEnabled(enabled);
		// Changing the shadow alone notifies nobody; the change notification on mobile_data is
		// what a content observer on that setting hears.
		app.getContentResolver().notifyChange(Settings.Global.getUriFor("mobile_data"), null);
		shadowOf(app.getMainLooper()).idle();
	}

	/** The app's own receivers registered now, the manifest's included. */
	private List<String> receivers() {
		List<String> receivers = new ArrayList<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			// Keeps only classes with .receiver. in their name, which drops framework and library
			// receivers.
			if (wrapper.broadcastReceiver.getClass().getName().contains(".receiver.")) {
				receivers.add(wrapper.broadcastReceiver.getClass().getSimpleName());
			}
		}
		return receivers;
	}

	private void assertLogged(String text) {
		// Passes if any line ends with the text, wherever it sits in the log.
		assertTrue(new NetUtils(app).readLogs().stream().anyMatch(line -> line.endsWith(text)));
	}

	private void assertLast(String text) {
		// Only the newest line counts, and readLogs returns it first.
		assertTrue(new NetUtils(app).readLogs().get(0).endsWith(text));
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Matches by the action saved in the alarm's PendingIntent; null when none is
			// scheduled, which is how the tests check a cancel.
			if ((ACTION + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		}
		return null;
	}

	@Test
	public void startRegistersAndShowsForegroundNotification() {
		Intelli3GService service = start();
		assertTrue(receivers().containsAll(List.of("ScreenBroadcastReceiver", "UserBroadcastReceiver",
				"ConnectivityBroadcastReceiver", "PowerBroadcastReceiver")));
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.Global.getUriFor("mobile_data")).size());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_stat_notify_3g, notification.getSmallIcon().getResId());
		// Titles of the first three notification actions, in order.
		assertEquals("LM HM Pause", notification.actions[0].title + " " + notification.actions[1].title + " " + notification.actions[2].title);
		Intent content = shadowOf(notification.contentIntent).getSavedIntents()[0];
		assertEquals(Intelli3GActivity.class.getName(), content.getComponent().getClassName());
		assertLast(app.getString(R.string.log_service_start));
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("foreground"));
	}

	@Test
	public void screenOffArmsSwitchAndBaselineAlarmsThatScreenOnCancels() {
		set(R.string.settings_traffic_monitor_key, true);
		start();
		long now = System.currentTimeMillis();
		assertEquals(List.of("EVENT_SCREEN_OFF"), broadcast(Intent.ACTION_SCREEN_OFF));
		// Screen off at now schedules the switch 60 s later and the traffic baseline 30 s later;
		// the 1000 ms tolerance covers time spent in the test.
		assertEquals(now + 60_000, alarm("ALARM_SWITCH").triggerAtTime, 1000);
		assertEquals(now + 30_000, alarm("ALARM_UPDATE_BYTES").triggerAtTime, 1000);
		assertEquals(List.of("EVENT_SCREEN_ON"), broadcast(Intent.ACTION_SCREEN_ON));
		assertNull(alarm("ALARM_SWITCH"));
		assertNull(alarm("ALARM_UPDATE_BYTES"));
		// a delay no longer than the traffic window takes the baseline at once
		set(R.string.settings_screen_off_key, 0);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNotNull(alarm("ALARM_SWITCH"));
		// With a delay of 0 the switch alarm is still set, but no baseline alarm stays scheduled.
		assertNull(alarm("ALARM_UPDATE_BYTES"));
	}

	@Test
	public void screenOnStartsAppMonitorAndHighMode() {
		set(R.string.settings_hm_apps_monitor_key, true);
		// Starting from 1 makes a switch to 0 on screen on observable.
		mode(1);
		start();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertNotNull(alarm("ALARM_3G_APP"));
		// Without the screen-on setting, screen on only arms the app monitor and the mode stays 1.
		assertEquals(1, preferredNetworkMode());
		set(R.string.settings_hm_on_screen_on_key, true);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(0, preferredNetworkMode());
		assertLogged("screen on, switching to 3G(0)");
	}

	@Test
	public void switchAlarmWaitsForTrafficAndSignalMonitors() {
		set(R.string.settings_traffic_monitor_key, true);
		start();
		screen(false);
		// Baseline of 0 received bytes, taken by ALARM_UPDATE_BYTES while the screen is off.
		ShadowTrafficStats.setMobileRxBytes(0);
		send("ALARM_UPDATE_BYTES");
		// an average download of 1 KB/ms over the 30 s window meets the threshold of 1
		ShadowTrafficStats.setMobileRxBytes(30 * 1000 * 1024);
		long now = System.currentTimeMillis();
		send("ALARM_SWITCH");
		assertEquals(0, preferredNetworkMode());
		assertLast("switch to 2G(1) delayed, download active");
		// The blocked switch is put back 60 s from now instead of being dropped.
		assertEquals(now + 60_000, alarm("ALARM_SWITCH").triggerAtTime, 1000);
		// One byte fewer: 30,720,000 bytes over 30,000 ms is exactly 1024 bytes per ms, so
		// 30,719,999 falls below the threshold and traffic no longer delays the switch.
		ShadowTrafficStats.setMobileRxBytes(30 * 1000 * 1024 - 1);
		// with no cell reported the signal level is 4, not below the strength of 3
		set(R.string.settings_signal_monitor_key, true);
		send("ALARM_SWITCH");
		assertLast("switch to 2G(1) delayed, signal good");
		set(R.string.settings_signal_strength_key, 5);
		send("ALARM_SWITCH");
		assertEquals(1, preferredNetworkMode());
		assertLogged("screen off, switching to 2G(1)");
	}

	@Test
	public void unlockAndPowerSwitchToHighMode() {
		set(R.string.settings_hm_on_power_on_key, true);
		mode(1);
		start();
		// Unlock moves 1 to 0 with only the power setting stored.
		assertEquals(List.of("EVENT_USER_PRESENT"), broadcast(Intent.ACTION_USER_PRESENT));
		assertEquals(0, preferredNetworkMode());
		// Back to 1, so the power event has something to switch.
		mode(1);
		assertEquals(List.of("EVENT_POWER_ON"), broadcast(Intent.ACTION_POWER_CONNECTED));
		assertEquals(0, preferredNetworkMode());
		assertLogged("power connected, switching to 3G(0)");
	}

	@Test
	public void wifiAndMobileDataSwitch() {
		start();
		// WiFi connected moves the mode to 1, and losing WiFi with the screen on moves it back to
		// 0.
		wifi(true);
		assertEquals(1, preferredNetworkMode());
		wifi(false);
		assertEquals(0, preferredNetworkMode());
		assertLogged("WiFi disconnected, switching to 3G(0)");
		wifi(true);
		mode(0);
		screen(false);
		// With the screen off, losing WiFi picks 1 instead of 0.
		wifi(false);
		assertEquals(1, preferredNetworkMode());
		assertLogged("WiFi disconnected with the screen off, switching to 2G(1)");
		screen(true);
		mode(0);
		// Mobile data off alone moves 0 to 1; on again moves it back to 0.
		data(false);
		assertEquals(1, preferredNetworkMode());
		data(true);
		assertEquals(0, preferredNetworkMode());
		assertLogged("mobile data enabled, switching to 3G(0)");
	}

	@Test
	public void switchesAreBlocked() {
		start();
		String skippedHM = "switch to 3G(0) skipped", skippedLM = "switch to 2G(1) skipped";
		// Each case below starts from 1 and tries an unlock switch to 0, which must be logged as
		// skipped.
		mode(1);
		// Only the pause names its reason in the log line; in a call, airplane mode, tethering and
		// data off each log a bare skip.
		send("NOTIF_PAUSE");
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM + ", paused");
		send("NOTIF_RESUME");
		app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
		app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);
		Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
		Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 0);
		// rndis0 matches the USB pattern the tethering shadow reports.
		ShadowTetheringManager.tetheredIfaces = new String[] { "rndis0" };
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
		ShadowTetheringManager.tetheredIfaces = new String[0];
		shadowOf(tm).setDataEnabled(false);
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
		shadowOf(tm).setDataEnabled(true);
		// charging blocks only the low mode
		set(R.string.settings_service_charging_disable_key, true);
		// A sticky AC-plugged battery state: with charging blocking only the low mode, the first
		// unlock still switches to 0, and the second logs a skip.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		send("EVENT_USER_PRESENT");
		assertEquals(0, preferredNetworkMode());
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
		// Connecting WiFi would switch to 1, but charging blocks that and the mode stays 0.
		wifi(true);
		assertEquals(0, preferredNetworkMode());
		assertLast(skippedLM);
		// WiFi on blocks the high mode
		mode(1);
		send("EVENT_USER_PRESENT");
		assertLast(skippedHM);
	}

	@Test
	public void modeChangeIsLoggedAndDrivesNotificationAndAppMonitor() {
		set(R.string.settings_hm_apps_monitor_key, true);
		start();
		mode(1);
		// A mode written from outside the service is still logged with both modes, and the
		// notification icon follows it.
		assertLast("network mode changed from 3G(0) to 2G(1)");
		assertEquals(R.drawable.ic_stat_notify_2g, notification().getSmallIcon().getResId());
		// The app monitor alarm is armed in mode 1 and cancelled on return to 0.
		assertNotNull(alarm("ALARM_3G_APP"));
		mode(0);
		assertNull(alarm("ALARM_3G_APP"));
	}

	@Test
	public void appMonitorSwitchesForListedForegroundApp() {
		prefs.edit().putStringSet(app.getString(R.string.settings_hm_apps_key), java.util.Set.of("org.example.maps")).commit();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("org.example.maps", 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// One foreground process whose name is in the stored list.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
		mode(1);
		start();
		// Firing the app monitor alarm directly switches to 0 for that app.
		send("ALARM_3G_APP");
		assertEquals(0, preferredNetworkMode());
		assertLogged("switching to 3G(0) for org.example.maps");
	}

	@Test
	public void notificationActionsSwitchAndPause() {
		start();
		send("NOTIF_LM");
		assertEquals(1, preferredNetworkMode());
		send("NOTIF_HM");
		assertEquals(0, preferredNetworkMode());
		// While paused the icon changes and the third action becomes Resume.
		send("NOTIF_PAUSE");
		Notification paused = notification();
		assertEquals(R.drawable.ic_stat_notify_paused_3g, paused.getSmallIcon().getResId());
		assertEquals("Resume", paused.actions[2].title);
		send("NOTIF_RESUME");
		assertEquals(R.drawable.ic_stat_notify_3g, notification().getSmallIcon().getResId());
	}

	@Test
	public void stopUnregistersAndCancels() {
		set(R.string.settings_traffic_monitor_key, true);
		start();
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Screen off with the traffic monitor on leaves the switch and baseline alarms.
		assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		// onDestroy must undo what onCreate and the screen-off registered: receivers, the
		// mobile_data observer and both alarms.
		controller.destroy();
		assertEquals(List.of("BootBroadcastReceiver", "UpgradedBroadcastReceiver"), receivers());
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.Global.getUriFor("mobile_data")).isEmpty());
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertLast(app.getString(R.string.log_service_stop));
	}

	@Test
	public void bootAndUpgradeReceivers() {
		set(R.string.settings_service_start_boot_key, false);
		// The receivers are called directly, so the queue of started services shows whether they
		// asked for the service.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		set(R.string.settings_service_start_boot_key, true);
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Intelli3GService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The upgrade receiver starts the service while it is enabled; with the service disabled
		// it starts nothing.
		new UpgradedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(Intelli3GService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		set(R.string.settings_service_enable_key, false);
		new UpgradedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
