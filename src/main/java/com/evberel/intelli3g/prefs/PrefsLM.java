/*
 * Reads the LM settings from the default shared preferences: event flags, a screen-off delay, and
 * the traffic and signal monitors with their threshold and strength. Two values, the switch delay
 * and the traffic monitor duration, come only from integer resources and ignore anything stored.
 */
package com.evberel.intelli3g.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evberel.intelli3g.R;

public class PrefsLM {

    private Context mContext;

    private SharedPreferences mPrefs;

    public PrefsLM(Context appContext) {
        mContext = appContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // Non-conf stuff
    public int switchDelay() {
        // Read from an integer resource with no preference key, so it can't be overridden at
        // runtime.
        return mContext.getResources().getInteger(R.integer.pref_2g_switch_delay);
    }

    // Conf stuff
    public boolean onScreenOff() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_lm_on_sleep_key),
                mContext.getResources().getBoolean(R.bool.settings_lm_on_sleep_default));
    }

    public int screenOffDelay() {
        // Stored as an int, unlike the string-backed modes in Prefs; a value saved under this key
        // as another type makes getInt throw ClassCastException.
        return mPrefs.getInt(mContext.getString(R.string.settings_screen_off_key),
                mContext.getResources().getInteger(R.integer.settings_screen_off_default));
    }

    public boolean isTrafficMonitorEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_traffic_monitor_key),
                mContext.getResources().getBoolean(R.bool.settings_traffic_monitor_default));
    }

    public int trafficMonitorDuration() {
        return mContext.getResources().getInteger(R.integer.pref_traffic_monitor_duration_default);
    }

    public int monitorThreshold() {
        // Read independently of the traffic monitor flag, so it returns a value even when that
        // monitor is off.
        return mPrefs.getInt(mContext.getString(R.string.settings_traffic_monitor_threshold_key),
                mContext.getResources().getInteger(R.integer.settings_traffic_monitor_threshold_default));
    }

    public boolean onWifi() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_lm_on_wifi_key),
                mContext.getResources().getBoolean(R.bool.settings_lm_on_wifi_default));
    }

    public boolean onDataDisabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_lm_on_data_disabled_key),
                mContext.getResources().getBoolean(R.bool.settings_lm_on_data_disabled_default));
    }

    public boolean isSignalMonitorEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_signal_monitor_key),
                mContext.getResources().getBoolean(R.bool.settings_signal_monitor_default));
    }

    public int signalStrength() {
        // Likewise returned whether or not the signal monitor flag is set; the resource default
        // applies only when nothing is stored.
        return mPrefs.getInt(mContext.getString(R.string.settings_signal_strength_key),
                mContext.getResources().getInteger(R.integer.settings_signal_strength_default));
    }
}
