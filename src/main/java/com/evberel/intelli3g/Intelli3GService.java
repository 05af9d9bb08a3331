/*
 * Runs a long-lived service that switches the phone's mobile network between a low mode and a high
 * mode in response to events. Broadcast receivers and settings observers feed events into it, and
 * onStartCommand dispatches them by intent action to the handlers and to toLM/toHM. Before
 * switching, toLM/toHM check call, tether, airplane, WiFi, charging and pause state. Cached fields
 * hold the last seen data, WiFi and network-mode state so that handlers react only to real
 * transitions. AlarmManager alarms that target this same service carry the delayed screen-off
 * switch, the traffic baseline refresh and the periodic foreground-app check.
 */
package com.evberel.intelli3g;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evberel.intelli3g.prefs.Prefs;
import com.evberel.intelli3g.prefs.PrefsHM;
import com.evberel.intelli3g.prefs.PrefsLM;
import com.evberel.intelli3g.receiver.ConnectivityBroadcastReceiver;
import com.evberel.intelli3g.receiver.PowerBroadcastReceiver;
import com.evberel.intelli3g.receiver.ScreenBroadcastReceiver;
import com.evberel.intelli3g.receiver.UserBroadcastReceiver;

import java.util.List;

public class Intelli3GService extends Service {
	public static final String TAG = Intelli3GService.class.getName();

	/**
	 * Both observers are created in onCreate on mHandler's thread and must be unregistered in
	 * onDestroy with these same instances.
	 */
	private ContentObserver mPreferredNetworkObserver;
	private ContentObserver mMobileDataObserver;

	private ScreenBroadcastReceiver mScreenBroadcastReceiver;
	private UserBroadcastReceiver mUserBroadcastReceiver;
	private ConnectivityBroadcastReceiver mConnectivityBroadcastReceiver;
	private PowerBroadcastReceiver mPowerBroadcastReceiver;
	private Handler mHandler;

	private NetUtils mUtils;
	private Prefs mPrefs;
	private PrefsHM mPrefsHM;
	private PrefsLM mPrefsLM;

	// state
	private int mPreferredNetwork;
	/**
	 * Last seen mobile-data flag, compared against the live value so a settings notification acts
	 * only on a real enable/disable transition.
	 */
	private boolean mDataEnabled;
	/**
	 * True only while the active network is a connected WiFi network; toHM and
	 * createHMAppMonitorAlarm both refuse to act while it is set.
	 */
	private boolean mWiFiConnected;
	/**
	 * Mobile receive-byte baseline taken before the screen-off switch; trafficMonitorSwitchAllowed
	 * subtracts it from the current counter.
	 */
	private long mMobileRxBytes;
	/**
	 * Pause blocks only automatic switches via toLM/toHM; the notification's LM/HM buttons still
	 * switch directly.
	 */
	private boolean isPaused = false;

	public Intelli3GService() {
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "service create");
		super.onCreate();

		mPrefs = new Prefs(this);
		mPrefsHM = new PrefsHM(this);
		mPrefsLM = new PrefsLM(this);

		mUtils = new NetUtils(this);

		// Receivers forward system broadcasts; they are registered before the observers and
		// alarms, so all listening is in place by the end of onCreate.
		registerReceivers();

		mHandler = new Handler();

		mPreferredNetworkObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				handlePreferredNetworkChange();
				updateNotification();
				super.onChange(selfChange);
			}
		};

		mMobileDataObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				handleMobileDataChange();
				super.onChange(selfChange);
			}
		};

		// Cached state is read before the observers are registered, so the first onChange compares
		// against values taken at start-up rather than defaults.
		mDataEnabled = mUtils.isMobileDataEnabled();
		mWiFiConnected = mUtils.isWiFiConnected();
		mPreferredNetwork = mUtils.networkType();

		isPaused = false;

		registerObserver();

		// Must follow the mWiFiConnected read above, because the app-monitor alarm is armed only
		// when WiFi is not connected.
		createHMAppMonitorAlarm();

		Tracker tracker = ((Intelli3GApp)getApplication()).getTracker();

		// In foreground mode the notification is shown with the same id that updateNotification
		// later reuses, so each update replaces it.
		if (mPrefs.isServiceForeground()) {
			startForeground(getResources().getInteger(R.integer.pref_notification_id), buildNotification());
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("service")
					.setAction("foreground")
					.build());
		} else {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("service")
					.setAction("background")
					.build());
		}

		mUtils.writeLog(getString(R.string.log_service_start));
	}

	@Override
	public void onDestroy() {
		// Every receiver, observer and alarm registered in onCreate or later is released here, so
		// nothing keeps firing into a dead service.
		unregisterReceiver(mScreenBroadcastReceiver);
		unregisterReceiver(mUserBroadcastReceiver);
		unregisterReceiver(mConnectivityBroadcastReceiver);
		unregisterReceiver(mPowerBroadcastReceiver);

		getContentResolver().unregisterContentObserver(mMobileDataObserver);
		getContentResolver().unregisterContentObserver(mPreferredNetworkObserver);

		// Cancelling works because pendingIntentWithAction rebuilds an intent equal to the one
		// used when each alarm was set.
		abortAlarm("action.intelli3g.ALARM_SWITCH");
		abortAlarm("action.intelli3g.ALARM_UPDATE_BYTES");
		abortAlarm("action.intelli3g.ALARM_3G_APP");

		Log.d(TAG, "service destroy");
		mUtils.writeLog(getString(R.string.log_service_stop));
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void registerObserver() {
		ContentResolver contentResolver = getContentResolver();
		// Above Jelly Bean these keys are watched in Settings.Global, otherwise in
		// Settings.Secure; false means child URIs do not trigger the observer.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			contentResolver.registerContentObserver(Settings.Global.getUriFor("preferred_network_mode"), false, mPreferredNetworkObserver);
			contentResolver.registerContentObserver(Settings.Global.getUriFor("mobile_data"), false, mMobileDataObserver);
		} else {
			contentResolver.registerContentObserver(Settings.Secure.getUriFor("preferred_network_mode"), false, mPreferredNetworkObserver);
			contentResolver.registerContentObserver(Settings.Secure.getUriFor("mobile_data"), false, mMobileDataObserver);
		}
	}

	private void registerReceivers() {
		mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
		IntentFilter intentFilterScreen = new IntentFilter();
		intentFilterScreen.addAction("android.intent.action.SCREEN_OFF");
		intentFilterScreen.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(mScreenBroadcastReceiver, intentFilterScreen);

		mUserBroadcastReceiver = new UserBroadcastReceiver();
		IntentFilter intentFilterUser = new IntentFilter();
		intentFilterUser.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(mUserBroadcastReceiver, intentFilterUser);

		mConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
		IntentFilter intentFilterConnect = new IntentFilter();
		intentFilterConnect.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnectivityBroadcastReceiver, intentFilterConnect);

		mPowerBroadcastReceiver = new PowerBroadcastReceiver();
		IntentFilter intentFilterPower = new IntentFilter();
		intentFilterPower.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		registerReceiver(mPowerBroadcastReceiver, intentFilterPower);
	}

	/**
	 * Arms the delayed switch to low mode. It does so only when screen-off switching is enabled
	 * and the phone is not already in low mode. With traffic monitoring on, it also arranges a
	 * traffic baseline taken trafficMonitorDuration seconds before the switch fires.
	 */
	private void createLMSwitchAlarm(int delaySeconds) {
		if (mPrefsLM.onScreenOff() && !mUtils.isLM()) {
			// Delay is in seconds; onStartCommand passes screenOffDelay() * 60, so a setting of 5
			// gives 300 s and 300,000 ms.
			int delayTime = delaySeconds * 1000;

			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			PendingIntent pendingIntent = pendingIntentWithAction("action.intelli3g.ALARM_SWITCH");
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayTime, pendingIntent);

			Log.d(TAG, "started action.intelli3g.ALARM_SWITCH with delay " + delaySeconds);

			if (mPrefsLM.isTrafficMonitorEnabled()) {
				// Example: delay 300 s and monitor duration 60 s puts ALARM_UPDATE_BYTES at 240 s,
				// so the check at 300 s sees 60 s of traffic. If the delay is not longer than the
				// duration, the baseline is taken immediately instead.
				if (delayTime > mPrefsLM.trafficMonitorDuration() * 1000) {
					pendingIntent = pendingIntentWithAction("action.intelli3g.ALARM_UPDATE_BYTES");
					alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayTime - mPrefsLM.trafficMonitorDuration() * 1000, pendingIntent);

					Log.d(TAG, "started action.intelli3g.ALARM_UPDATE_BYTES with delay " + (delaySeconds - mPrefsLM.trafficMonitorDuration()));
				} else {
					mMobileRxBytes = TrafficStats.getMobileRxBytes();
				}
			}
		}
	}

	/**
	 * Clears any existing app-monitor alarm first, so a call made when the conditions no longer
	 * hold leaves monitoring off.
	 */
	private void createHMAppMonitorAlarm() {
		abortAlarm("action.intelli3g.ALARM_3G_APP");

		// App monitoring runs only with the screen on, in low mode and off WiFi, because its job
		// is to raise the mode for a listed foreground app.
		if (mPrefsHM.monitorApps() && mUtils.isScreenOn() && mUtils.isLM() && !mWiFiConnected) {
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			PendingIntent pendingIntent = pendingIntentWithAction("action.intelli3g.ALARM_3G_APP");
			// Non-wakeup RTC alarm that fires first right away and then repeats roughly every
			// appMonitorDuration seconds while the device is awake.
			alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), mPrefsHM.appMonitorDuration() * 1000, pendingIntent);

			Log.d(TAG, "started action.intelli3g.ALARM_3G_APP with repeat " + mPrefsHM.appMonitorDuration());
		}
	}

	/**
	 * Request code 0 is shared by all actions; the differing action strings alone keep the
	 * PendingIntents distinct, and rebuilding one matches the alarm to cancel.
	 */
	private PendingIntent pendingIntentWithAction(String action) {
		Intent intent = new Intent(this, Intelli3GService.class);
		intent.setAction(action);

		return PendingIntent.getService(this, 0, intent, 0);
	}

	private void abortAlarm(String action) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentWithAction(action));
		Log.d(TAG, "abort wait " + action);
	}

	/**
	 * Builds the foreground notification. It offers manual LM and HM buttons plus a Pause or
	 * Resume button that depends on isPaused. Tapping the notification opens Intelli3GActivity
	 * with its parent stack.
	 */
	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.notification_title));

		Intent intentLM = new Intent(this, Intelli3GService.class);
		intentLM.setAction("action.intelli3g.NOTIF_LM");
		PendingIntent pLM = PendingIntent.getService(this, 0, intentLM, 0);
		builder.addAction(0, getString(R.string.notification_action_lm), pLM);

		Intent intentHM = new Intent(this, Intelli3GService.class);
		intentHM.setAction("action.intelli3g.NOTIF_HM");
		PendingIntent pHM = PendingIntent.getService(this, 0, intentHM, 0);
		builder.addAction(0, getString(R.string.notification_action_hm), pHM);

		// The small icon reflects the current network type, with a separate paused icon set while
		// paused.
		if (!isPaused) {
			builder.setSmallIcon(getStatusBarIcon(mUtils.networkType()));
			builder.setContentText(getString(R.string.notification_text));

			Intent intentPause = new Intent(this, Intelli3GService.class);
			intentPause.setAction("action.intelli3g.NOTIF_PAUSE");
			PendingIntent pPause = PendingIntent.getService(this, 0, intentPause, 0);
			builder.addAction(0, getString(R.string.notification_action_pause), pPause);
		} else {
			builder.setSmallIcon(getStatusBarPausedIcon(mUtils.networkType()));
			builder.setContentText(getString(R.string.notification_text_paused));

			Intent intentResume = new Intent(this, Intelli3GService.class);
			intentResume.setAction("action.intelli3g.NOTIF_RESUME");
			PendingIntent pResume = PendingIntent.getService(this, 0, intentResume, 0);
			builder.addAction(0, getString(R.string.notification_action_resume), pResume);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(Intelli3GActivity.class);
		Intent resultIntent = new Intent(this, Intelli3GActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		// Hidden-foreground mode uses minimum priority to push the notification down the shade;
		// otherwise maximum priority.
		if (mPrefs.isHiddenForeground()) builder.setPriority(Notification.PRIORITY_MIN);
		else builder.setPriority(Notification.PRIORITY_MAX);

		return builder.build();
	}

	/**
	 * Maps the raw network type through NetworkType to an icon; any type outside 2G/3G/4G yields
	 * 0.
	 */
	private int getStatusBarIcon(int networkType) {
		int iconId = 0;
		switch (NetworkType.getType(networkType)) {
			case NT_2G:
				iconId = R.drawable.ic_stat_notify_2g;
				break;
			case NT_3G:
				iconId = R.drawable.ic_stat_notify_3g;
				break;
			case NT_4G:
				iconId = R.drawable.ic_stat_notify_4g;
				break;
			default:
				break;
		}
		return iconId;
	}

	private int getStatusBarPausedIcon(int networkType) {
		int iconId = 0;
		switch (NetworkType.getType(networkType)) {
			case NT_2G:
				iconId = R.drawable.ic_stat_notify_paused_2g;
				break;
			case NT_3G:
				iconId = R.drawable.ic_stat_notify_paused_3g;
				break;
			case NT_4G:
				iconId = R.drawable.ic_stat_notify_paused_4g;
				break;
			default:
				break;
		}
		return iconId;
	}

	/**
	 * Only refreshes when running in foreground, since otherwise no notification with this id was
	 * posted.
	 */
	private void updateNotification() {
		if (mPrefs.isServiceForeground()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(getResources().getInteger(R.integer.pref_notification_id), buildNotification());
		}
	}

	/**
	 * Decides whether the screen-off switch may proceed, judged by mobile download traffic since
	 * the baseline in mMobileRxBytes.
	 */
	private boolean trafficMonitorSwitchAllowed() {
		if (mPrefsLM.isTrafficMonitorEnabled()) {
			// A zero screen-off delay allows the switch without sampling traffic.
			if (mPrefsLM.screenOffDelay() == 0) {
				return true;
			} else {
				long mobileRxBytes = TrafficStats.getMobileRxBytes();
				// Example: 120,000,000 bytes received with a 60 s duration gives a divisor of
				// 61,440,000, and integer division yields 1, which is then compared with
				// monitorThreshold().
				long mobileAvgRx = (mobileRxBytes - mMobileRxBytes) / (mPrefsLM.trafficMonitorDuration() * 1000 * 1024);
				Log.d(TAG, "avg Rx " + mobileAvgRx);

				// Below the threshold the switch proceeds; otherwise it is logged as delayed, and
				// the caller re-arms the alarm.
				if (mobileAvgRx < mPrefsLM.monitorThreshold()) {
					return true;
				} else {
					Log.d(TAG, "traffic monitor delayed switch");
					mUtils.writeLog(getString(R.string.log_switch_delay_download, NetworkType.getTypeName(mPrefs.lowMode())));
					return false;
				}
			}
		} else {
			return true;
		}
	}

	private boolean signalMonitorSwitchAllowed() {
		if (mPrefsLM.isSignalMonitorEnabled()) {
			// Switching is allowed only when the signal level is below the configured strength; a
			// stronger signal delays it.
			if (mUtils.signalLevel() < mPrefsLM.signalStrength()) {
				return true;
			} else {
				Log.d(TAG, "signal monitor delayed switch");
				mUtils.writeLog(getString(R.string.log_switch_delay_network, NetworkType.getTypeName(mPrefs.lowMode())));
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reacts to an external change of the preferred network mode, logging old and new names before
	 * comparing.
	 */
	private void handlePreferredNetworkChange() {
		mUtils.writeLog(getString(R.string.log_network_mode, NetworkType.getTypeName(mPreferredNetwork), NetworkType.getTypeName(mUtils.networkType())));

		if (mPreferredNetwork != mUtils.networkType()) {
			Log.d(TAG, "old mPreferredNetwork " + mPreferredNetwork + ",  new mPreferredNetwork " + mUtils.networkType());

			// High-to-low starts app monitoring so a listed app can bring high mode back, and
			// low-to-high stops it; both are skipped while the screen is off.
			if (mPreferredNetwork == mPrefs.highMode() && mUtils.networkType() == mPrefs.lowMode()) {
				if (mUtils.isScreenOn()) createHMAppMonitorAlarm();
			} else if (mPreferredNetwork == mPrefs.lowMode() && mUtils.networkType() == mPrefs.highMode()) {
				if (mUtils.isScreenOn()) abortAlarm("action.intelli3g.ALARM_3G_APP");
			}

			// Updated only on a real change, so repeated notifications with the same mode do
			// nothing.
			mPreferredNetwork = mUtils.networkType();
		}
	}

	/**
	 * Turning mobile data off can drop to low mode and turning it on can raise to high mode, each
	 * depending on its own preference.
	 */
	private void handleMobileDataChange() {
		if (mDataEnabled != mUtils.isMobileDataEnabled()) {
			if (mDataEnabled && !mUtils.isMobileDataEnabled()) {
				mUtils.writeLog(getString(R.string.log_data_disabled));
				if (mPrefsLM.onDataDisabled()) {
					mUtils.writeLog(getString(R.string.log_switch_data_disabled, NetworkType.getTypeName(mPrefs.lowMode())));
					toLM(false);
				}
			} else if (!mDataEnabled && mUtils.isMobileDataEnabled()) {
				mUtils.writeLog(getString(R.string.log_data_enabled));
				if (mPrefsHM.onDataEnabled()) {
					mUtils.writeLog(getString(R.string.log_switch_data_enabled, NetworkType.getTypeName(mPrefs.highMode())));
					toHM(false);
				}
			}
		}
		// Refreshed unconditionally so the next notification compares against the latest value.
		mDataEnabled = mUtils.isMobileDataEnabled();
	}

	private void handleConnectivityChange() {
		// WiFi connect/disconnect
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		// A null active network or a non-WiFi active network both count as WiFi disconnected.
		if (activeNetInfo != null) {
			if (activeNetInfo.isConnected()) {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isConnected = true;
				}
			}
		}
		// Acts only on a WiFi state transition; repeated connectivity broadcasts with no WiFi
		// change are ignored.
		if (mWiFiConnected != isConnected) {
			boolean connect = !mWiFiConnected && isConnected;

			Log.d(TAG, "mWiFiConnected, old = " + mWiFiConnected + ", new = " + isConnected);
			// Stored before toHM runs, so toHM sees the new WiFi state when deciding whether to
			// switch.
			mWiFiConnected = isConnected;

			if (connect) {
				Log.d(TAG, "wifi connected");
				mUtils.writeLog(getString(R.string.log_wifi_connected));

				if (mPrefsLM.onWifi()) {
					mUtils.writeLog(getString(R.string.log_switch_wifi_connect, NetworkType.getTypeName(mPrefs.lowMode())));
					toLM(true);
				}
				// Connected WiFi stops the app-monitor alarm, matching the WiFi condition in
				// createHMAppMonitorAlarm.
				if (mUtils.isScreenOn()) abortAlarm("action.intelli3g.ALARM_3G_APP");
			} else {
				Log.d(TAG, "wifi disconnected");
				mUtils.writeLog(getString(R.string.log_wifi_disconnected));

				// On disconnect, screen on may raise to high mode, while screen off may lower to
				// low mode.
				if (mUtils.isScreenOn()) {
					if (mPrefsHM.onWiFiDisconnect()) {
						mUtils.writeLog(getString(R.string.log_switch_wifi_disconnect, NetworkType.getTypeName(mPrefs.highMode())));
						toHM(true);
					}
				} else {
					if (mPrefsLM.onScreenOff()) {
						mUtils.writeLog(getString(R.string.log_switch_wifi_disconnect_screen_off, NetworkType.getTypeName(mPrefs.lowMode())));
						toLM(false);
					}
				}

				// Re-evaluates app monitoring now that WiFi is gone; it arms only if the screen is
				// on and the phone is in low mode.
				createHMAppMonitorAlarm();
			}
		}
	}

	/**
	 * Guarded switch to low mode. It is skipped while paused, during a call, while charging,
	 * tethered, in airplane mode, or when already in low mode. The skip is logged.
	 */
	private void toLM(boolean showToast) {
		if (isPaused) {
			mUtils.writeLog(getString(R.string.log_switch_skipped_paused, NetworkType.getTypeName(mPrefs.lowMode())));
		} else {
			boolean allow = !mUtils.isCallActive() && !mUtils.isCharging() && !mUtils.isTethered()
					&& !mUtils.isAirplaneModeOn() && !mUtils.isLM();

			if (allow) {
				mUtils.switchToLowMode();
				if (showToast && mPrefs.showToasts()) {
					Toast toast = Toast.makeText(this, getString(R.string.toast_slow_network), Toast.LENGTH_SHORT);
					toast.show();
				}

				Tracker tracker = ((Intelli3GApp)getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("service")
						.setAction("switch_2g")
						.build());
			} else {
				mUtils.writeLog(getString(R.string.log_switch_skipped, NetworkType.getTypeName(mPrefs.lowMode())));
			}
		}
	}

	/**
	 * Guarded switch to high mode. Unlike toLM it ignores charging but also requires mobile data
	 * on and WiFi off.
	 */
	private void toHM(boolean showToast) {
		if (isPaused) {
			mUtils.writeLog(getString(R.string.log_switch_skipped_paused, NetworkType.getTypeName(mPrefs.highMode())));
		} else {
			boolean allow = !mUtils.isCallActive() && !mUtils.isTethered() && !mUtils.isAirplaneModeOn()
					&& mUtils.isMobileDataEnabled() && !mWiFiConnected && !mUtils.isHM();

			if (allow) {
				mUtils.switchToHighMode();
				if (showToast && mPrefs.showToasts()) {
					Toast toast = Toast.makeText(this, getString(R.string.toast_fast_network), Toast.LENGTH_SHORT);
					toast.show();
				}

				Tracker tracker = ((Intelli3GApp)getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("service")
						.setAction("switch_3g")
						.build());
			} else {
				mUtils.writeLog(getString(R.string.log_switch_skipped, NetworkType.getTypeName(mPrefs.highMode())));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent reaches here when the system restarts the sticky service, and it is simply
		// ignored.
		if (intent != null) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals("action.intelli3g.EVENT_SCREEN_OFF")) {
					// Screen-off delay is in minutes, converted to the seconds createLMSwitchAlarm
					// expects; app monitoring stops while the screen is dark.
					createLMSwitchAlarm(mPrefsLM.screenOffDelay() * 60);
					abortAlarm("action.intelli3g.ALARM_3G_APP");
				} else if (intent.getAction().equals("action.intelli3g.EVENT_SCREEN_ON")) {
					// Screen on cancels the pending low-mode switch and its baseline alarm, so a
					// brief screen-off never lowers the mode.
					abortAlarm("action.intelli3g.ALARM_SWITCH");
					abortAlarm("action.intelli3g.ALARM_UPDATE_BYTES");
					createHMAppMonitorAlarm();

					if (mPrefsHM.onScreenOn()) {
						mUtils.writeLog(getString(R.string.log_switch_screen_on, NetworkType.getTypeName(mPrefs.highMode())));
						toHM(false);
					}
				} else if (intent.getAction().equals("action.intelli3g.EVENT_USER_PRESENT")) {
					Log.d(TAG, "screen unlocked");
					if (mPrefsHM.onUnlock()) {
						mUtils.writeLog(getString(R.string.log_switch_screen_unlock, NetworkType.getTypeName(mPrefs.highMode())));
						toHM(false);
					}
				} else if (intent.getAction().equals("action.intelli3g.EVENT_POWER_ON")) {
					Log.d(TAG, "power connected");
					if (mPrefsHM.onPowerOn()) {
						mUtils.writeLog(getString(R.string.log_switch_power_connected, NetworkType.getTypeName(mPrefs.highMode())));
						toHM(true);
					}
				} else if (intent.getAction().equals("action.intelli3g.EVENT_CONNECTIVITY_CHANGE")) {
					handleConnectivityChange();
				} else if (intent.getAction().equals("action.intelli3g.ALARM_UPDATE_BYTES")) {
					mMobileRxBytes = TrafficStats.getMobileRxBytes();
					Log.d(TAG, "update rx bytes " + mMobileRxBytes);
				} else if (intent.getAction().equals("action.intelli3g.ALARM_SWITCH")) {
					// Rechecked at fire time because the screen or the mode may have changed since
					// the alarm was set.
					if (!mUtils.isScreenOn() && !mUtils.isLM()) {
						if (trafficMonitorSwitchAllowed() && signalMonitorSwitchAllowed()) {
							mUtils.writeLog(getString(R.string.log_switch_screen_off, NetworkType.getTypeName(mPrefs.lowMode())));
							toLM(false);
						} else {
							// Blocked by traffic or signal, the alarm is re-armed for
							// switchDelay() seconds, repeating until both monitors allow the
							// switch or the screen comes on.
							createLMSwitchAlarm(mPrefsLM.switchDelay());
						}
					}
				} else if (intent.getAction().equals("action.intelli3g.ALARM_3G_APP")) {
					if (mUtils.isLM()) {
						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
						if (appProcesses != null) {
							// The first foreground process whose name is in the monitored app list
							// triggers the switch to high mode, then the loop stops.
							for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
								if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
									if (mPrefsHM.apps().contains(appProcess.processName)) {
										mUtils.writeLog(getString(R.string.log_switch_app, NetworkType.getTypeName(mPrefs.highMode()), appProcess.processName));
										toHM(true);
										break;
									}
								}
							}
						}
					}
				} else if (intent.getAction().equals("action.intelli3g.NOTIF_LM")) {
					// Manual notification buttons call NetUtils directly, bypassing toLM/toHM so
					// pause and the safety checks do not apply.
					if (!mUtils.isLM()) {
						mUtils.writeLog(getString(R.string.log_switch_notification, NetworkType.getTypeName(mPrefs.lowMode())));
						mUtils.switchToLowMode();
					}
				} else if (intent.getAction().equals("action.intelli3g.NOTIF_HM")) {
					if (!mUtils.isHM()) {
						mUtils.writeLog(getString(R.string.log_switch_notification, NetworkType.getTypeName(mPrefs.highMode())));
						mUtils.switchToHighMode();
					}
				} else if (intent.getAction().equals("action.intelli3g.NOTIF_PAUSE")) {
					// Pause and resume only flip the flag and redraw the notification; pending
					// alarms keep running, but their switches are skipped in toLM/toHM.
					isPaused = true;
					updateNotification();
					mUtils.writeLog(getString(R.string.log_service_pause));
				} else if (intent.getAction().equals("action.intelli3g.NOTIF_RESUME")) {
					isPaused = false;
					updateNotification();
					mUtils.writeLog(getString(R.string.log_service_resume));
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// the null intent case is handled.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
