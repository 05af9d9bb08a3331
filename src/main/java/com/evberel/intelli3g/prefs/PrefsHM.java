/*
 * Reads the HM settings: a set of event flags, an app-monitoring flag and the chosen app set, all
 * from the default shared preferences with resource defaults. The app monitor duration is the
 * exception. It is read straight from an integer resource, so no stored value can change it.
 */
package com.evberel.intelli3g.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evberel.intelli3g.R;

import java.util.HashSet;
import java.util.Set;

public class PrefsHM {

    private Context mContext;

    private SharedPreferences mPrefs;

    public PrefsHM(Context appContext) {
        mContext = appContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // Conf stuff
    public boolean onScreenOn() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_on_screen_on_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_on_screen_on_default));
    }

    public boolean onUnlock() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_on_unlock_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_on_unlock_default));
    }

    public boolean monitorApps() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_apps_monitor_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_apps_monitor_default));
    }

    public int appMonitorDuration() {
        // No preference key is consulted, so only a resource change alters this value.
        return mContext.getResources().getInteger(R.integer.pref_app_monitor_duration_default);
    }

    public Set<String> apps() {
        // Returns an empty set when the key is absent. Under the SharedPreferences contract the
        // returned set must not be modified, so copy it before editing.
        return mPrefs.getStringSet(mContext.getString(R.string.settings_hm_apps_key), new HashSet<String>());
    }

    public boolean onPowerOn() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_on_power_on_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_on_power_on_default));
    }

    public boolean onWiFiDisconnect() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_on_wifi_disconnect_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_on_wifi_disconnect_default));
    }

    /**
     * Each flag is read fresh on every call rather than cached in this object.
     */
    public boolean onDataEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_hm_on_data_enabled_key),
                mContext.getResources().getBoolean(R.bool.settings_hm_on_data_enabled_default));
    }
}
