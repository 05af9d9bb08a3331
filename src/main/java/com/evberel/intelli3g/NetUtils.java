/*
 * Gathers the device state that decides network switching and carries out the switch. Its checks
 * read system settings, system services and, for tethering and mobile data, framework methods
 * reached by reflection; most checks return false when the matching preference in Prefs is off, so
 * true means both enabled and met. A switch is sent as a broadcast that PhoneMod's receiver
 * applies inside the phone process, and each switch appends a timestamped entry to the private
 * file intelli3g.log, which readLogs, clearLogs and trimLogs share through the same "\n:\n"
 * separator.
 */
package com.evberel.intelli3g;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evberel.intelli3g.prefs.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NetUtils
{
	public final String	TAG	= NetUtils.class.getName();

	private Context		mContext;
	private Prefs		mPrefs;

	public NetUtils(Context appContext)
	{
		mContext = appContext;
		mPrefs = new Prefs(appContext);
	}

	public void startService()
	{
		mContext.startService(new Intent(mContext, Intelli3GService.class));
		Log.d(TAG, "start service");
	}

	public void stopService()
	{
		Intent intent = new Intent(mContext, Intelli3GService.class);
		mContext.stopService(intent);
		Log.d(TAG, "stop service");
	}

	/**
	 * Only acts when the service is enabled in the preferences; a running instance is stopped
	 * first so the service goes through a fresh start.
	 */
	public void restartService()
	{
		if (mPrefs.isServiceEnabled())
		{
			if (isNetworkServiceRunning())
				stopService();
			startService();
		}
	}

	public boolean isNetworkServiceRunning()
	{
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		// Matches by class name across every running service the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (Intelli3GService.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}

		return false;
	}

	@SuppressLint("NewApi")
	public int networkType()
	{
		// Reads "preferred_network_mode", falling back to 0 when it is absent; from API 17 on it
		// is read from Settings.Global, before that from Settings.Secure, the same split
		// PhoneMod.setPreferredNetworkType uses when writing it.
		int networkType = 0;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			networkType = Settings.Global.getInt(mContext.getContentResolver(), "preferred_network_mode", 0);
		else
			networkType = Settings.Secure.getInt(mContext.getContentResolver(), "preferred_network_mode", 0);
		return networkType;
	}

	/**
	 * True when the current mode equals the high-mode value from Prefs; isLM does the same with
	 * the low-mode value, so both are false for any third value.
	 */
	public boolean isHM()
	{
		return networkType() == mPrefs.highMode();
	}

	public boolean isLM()
	{
		return networkType() == mPrefs.lowMode();
	}

	public void switchToLowMode()
	{
		// The action and extra name must match the filter and key in PhoneMod's receiver, which
		// only accepts senders holding its permission.
		Intent switchIntent = new Intent("action.intelli3g.CHANGE_NETWORK_TYPE");
		switchIntent.putExtra("extra.intelli3g.NETWORK_TYPE", mPrefs.lowMode());
		Log.d(TAG, "switching to 2g");
		mContext.sendBroadcast(switchIntent);
		// The entry names the target mode through NetworkType.getTypeName, e.g. a low mode of 1
		// gives "2G(1)".
		writeLog(mContext.getString(R.string.log_switch, NetworkType.getTypeName(mPrefs.lowMode())));
	}

	public void switchToHighMode()
	{
		Intent switchIntent = new Intent("action.intelli3g.CHANGE_NETWORK_TYPE");
		switchIntent.putExtra("extra.intelli3g.NETWORK_TYPE", mPrefs.highMode());
		Log.d(TAG, "switching to 3g");
		mContext.sendBroadcast(switchIntent);
		writeLog(mContext.getString(R.string.log_switch, NetworkType.getTypeName(mPrefs.highMode())));
	}

	public boolean isCallActive()
	{
		boolean isCallActive = false;
		// False whenever the disable-on-call preference is off, whatever the audio mode.
		if (mPrefs.isDisabledOnCall())
		{
			AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			if (manager.getMode() == AudioManager.MODE_IN_CALL)
			{
				isCallActive = true;
			}
		}
		return isCallActive;
	}

	public boolean isCharging()
	{
		boolean isCharging = false;
		if (mPrefs.isDisabledOnCharge())
		{
			// A null receiver just returns the last sticky battery broadcast without registering
			// anything. Only AC and USB count; any other plug value, or -1 when the extra is
			// missing, gives false.
			Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB)
			{
				isCharging = true;
			}
		}
		return isCharging;
	}

	public boolean isTethered()
	{
		// Any reflection failure, such as a missing method, is logged and the method falls through
		// to false.
		if (mPrefs.isDisabledOnTethered())
		{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

			try
			{
				Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
				method.setAccessible(true);
				boolean isWifiApEnabled = (Boolean) method.invoke(wifiManager);
				// An active Wi-Fi hotspot is enough; the interface checks below are skipped.
				if (isWifiApEnabled)
				{
					return true;
				}

				Method tetheredMethod = cm.getClass().getDeclaredMethod("getTetheredIfaces");
				tetheredMethod.setAccessible(true);
				String[] tetheredIfaces = (String[]) tetheredMethod.invoke(cm);
				Method usbTetherableMethod = cm.getClass().getDeclaredMethod("getTetherableUsbRegexs");
				usbTetherableMethod.setAccessible(true);
				String[] usbTetherableRegexs = (String[]) usbTetherableMethod.invoke(cm);

				Method bluetoothTetherableMethod = cm.getClass().getDeclaredMethod("getTetherableBluetoothRegexs");
				bluetoothTetherableMethod.setAccessible(true);
				String[] bluetoothTetherableRegexs = (String[]) bluetoothTetherableMethod.invoke(cm);

				Method wifiTetherableMethod = cm.getClass().getDeclaredMethod("getTetherableWifiRegexs");
				wifiTetherableMethod.setAccessible(true);
				String[] wifiTetherableRegexs = (String[]) wifiTetherableMethod.invoke(cm);

				// Each tethered interface name is tested against the Wi-Fi, USB and Bluetooth
				// patterns in turn; the first match returns true, so an empty interface list means
				// not tethered.
				for (String tiface : tetheredIfaces)
				{
					for (String regex : wifiTetherableRegexs)
					{
						if (tiface.matches(regex))
						{
							Log.d(TAG, "WiFi tethering active");
							return true;
						}
					}
					for (String regex : usbTetherableRegexs)
					{
						if (tiface.matches(regex))
						{
							Log.d(TAG, "Usb tethering active");
							return true;
						}
					}
					for (String regex : bluetoothTetherableRegexs)
					{
						if (tiface.matches(regex))
						{
							Log.d(TAG, "Bluetooth tethering active");
							return true;
						}
					}
				}
			} catch (Exception e)
			{
				Log.e(TAG, "Failed to get device tethered status", e);
			}
		}
		return false;
	}

	public boolean isMobileDataEnabled()
	{
		boolean isEnabled = false;
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class<?> connMgrClass;
		try
		{
			// Looks up the manager's runtime class to call getMobileDataEnabled reflectively; if
			// the call fails, the result stays false.
			connMgrClass = Class.forName(connMgr.getClass().getName());
			Method getEnabledmethod = connMgrClass.getDeclaredMethod("getMobileDataEnabled");
			getEnabledmethod.setAccessible(true);
			isEnabled = (Boolean) getEnabledmethod.invoke(connMgr);
		} catch (Exception e)
		{
			Log.e(TAG, "Unable to read mobile data setting", e);
		}

		return isEnabled;
	}

	public boolean isScreenOn()
	{
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	@SuppressLint("NewApi")
	public int signalLevel()
	{
		// This value is returned when the API level is 17 or lower or no registered cell reports
		// in.
		int signalLevel = 4;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			List<CellInfo> cellInfos = null;

			int signalLevels = 0;
			int connectedCells = 0;
			try
			{
				// Only registered cells are averaged, with integer division: levels 3 and 2 give 5
				// / 2 = 2. A cell of an unlisted type counts with level 0. If a read throws, it is
				// logged and whatever was summed before it is still averaged.
				cellInfos = tm.getAllCellInfo();
				for (CellInfo cellInfo : cellInfos)
				{
					if (cellInfo.isRegistered())
					{
						int level = 0;
						if (cellInfo instanceof CellInfoGsm)
							level = ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
						else if (cellInfo instanceof CellInfoCdma)
							level = ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
						else if (cellInfo instanceof CellInfoWcdma)
							level = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
						else if (cellInfo instanceof CellInfoLte)
							level = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
						connectedCells++;
						signalLevels += level;
					}
				}
			} catch (Exception e)
			{
				Log.e(TAG, "Failed to get signal level", e);
			}
			if (connectedCells > 0)
				signalLevel = signalLevels / connectedCells;
			Log.d(TAG, "level=" + signalLevel);
		}

		return signalLevel;
	}

	public boolean isAirplaneModeOn()
	{
		boolean isAirplaneModeOn = false;

		if (mPrefs.isDisabledOnAirplane())
		{
			// Before API 17 the flag is read from Settings.System, from then on from
			// Settings.Global, the same threshold networkType uses.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				isAirplaneModeOn = Settings.System.getInt(mContext.getContentResolver(), "airplane_mode_on", 0) != 0;
			}
			else
			{
				isAirplaneModeOn = Settings.Global.getInt(mContext.getContentResolver(), "airplane_mode_on", 0) != 0;
			}
		}

		return isAirplaneModeOn;
	}

	public boolean isWiFiConnected()
	{
		boolean isConnected = false;

		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected())
		{
			isConnected = true;
		}

		return isConnected;
	}

	public void writeLog(String text)
	{
		OutputStreamWriter outputStreamWriter;
		try
		{
			// MODE_APPEND adds to the file, creating it if needed. Each entry is a local time, " :
			// ", the text and the "\n:\n" separator that readLogs splits on.
			outputStreamWriter = new OutputStreamWriter(
					mContext.openFileOutput("intelli3g.log", Context.MODE_APPEND));
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
			outputStreamWriter.write(dateFormat.format(new Date()) + " : " + text + "\n:\n");
			// Closing before measuring makes the size include the new entry and lets trimLogs read
			// it back. The check uses whole kilobytes, so 102400 bytes (100) is kept and 103424
			// bytes (101) is trimmed.
			outputStreamWriter.close();
			File file = mContext.getFileStreamPath("intelli3g.log");
			if (file.length() / 1024 > 100)
			{
				trimLogs();
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Failed to write log", e);
		}
	}

	public List<String> readLogs()
	{
		List<String> logs = new ArrayList<>();
		try
		{
			File file = mContext.getFileStreamPath("intelli3g.log");
			// A missing file, or any read error, yields an empty list.
			if (file.exists())
			{
				InputStream inputStream = mContext.openFileInput("intelli3g.log");

				if (inputStream != null)
				{
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String receiveString = "";
					StringBuilder stringBuilder = new StringBuilder();

					// Lines are rejoined with "\n" so the separators survive and multi-line
					// entries stay whole; e.g. "a\n:\nb\n:\n" splits into "a" and "b", the
					// trailing empty piece being dropped by split, and reversing puts "b" first.
					while ((receiveString = bufferedReader.readLine()) != null)
					{
						stringBuilder.append(receiveString).append("\n");
					}

					inputStream.close();

					// newest entries first
					logs = Arrays.asList(stringBuilder.toString().split("\n:\n"));
					Collections.reverse(logs);
					return logs;
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Failed to read log", e);
		}

		return logs;
	}

	public void clearLogs()
	{
		OutputStreamWriter outputStreamWriter;
		try
		{
			// MODE_PRIVATE opens the file truncated, so it remains but holds nothing.
			outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput("intelli3g.log", Context.MODE_PRIVATE));
			outputStreamWriter.write("");
			outputStreamWriter.close();
		} catch (Exception e)
		{
			Log.e(TAG, "Failed to write log", e);
		}
	}

	public void trimLogs()
	{
		List<String> logs = readLogs();
		// readLogs lists newest first, so the first half is the newest; with 5 entries 5 / 2 = 2
		// are kept and 3 dropped.
		logs = logs.subList(0, logs.size() / 2);
		// restore file order (oldest first) for the kept newest half
		Collections.reverse(logs);
		StringBuilder logContent = new StringBuilder();
		for (String log : logs)
		{
			logContent.append(log + "\n:\n");
		}

		try
		{
			// MODE_PRIVATE overwrites the whole file; each kept entry is followed by the separator
			// so later appends and reads keep the same format.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					mContext.openFileOutput("intelli3g.log", Context.MODE_PRIVATE));
			outputStreamWriter.write(logContent.toString());
			outputStreamWriter.close();
		} catch (Exception e)
		{
			Log.e(TAG, "Failed to write log", e);
		}
	}

}
