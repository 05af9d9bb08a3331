/*
 * Reads the app's general settings from the default shared preferences, one getter per setting.
 * The keys, and most defaults, come from resources. Each call reads the stored value afresh, so
 * changes made elsewhere show on the next call. The two mode getters store numbers as strings and
 * parse them.
 */
package com.evberel.intelli3g.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evberel.intelli3g.R;

public class Prefs {

    private Context mContext;
    private SharedPreferences mPrefs;

    public Prefs(Context appContext) {
        mContext = appContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Toggle 2G setting
     */
    public boolean toggleMode() {
        // Unlike the other getters, its default is false in code rather than from a resource.
        return mPrefs.getBoolean(mContext.getString(R.string.settings_toggle_mode_key), false);
    }

    /**
     * High monitor mode setting
     * @return HM value
     */
    public int highMode() {
        // Stored as a string and parsed, so "3" gives 3. A stored non-numeric value throws
        // NumberFormatException, and the string-resource default is used only when the key is
        // absent.
        return Integer.valueOf(mPrefs.getString(
                mContext.getString(R.string.settings_high_mode_key),
                mContext.getString(R.string.settings_high_mode_default)));
    }

    /**
     * Low monitor mode setting
     * @return LM value
     */
    public int lowMode() {
        // Same parsing as the high mode getter, with its own key and default.
        return Integer.valueOf(mPrefs.getString(
                mContext.getString(R.string.settings_low_mode_key),
                mContext.getString(R.string.settings_low_mode_default)));
    }

    /**
     * Service enabled setting
     */
    public boolean isServiceEnabled() {
        // The default comes from a bool resource and is used only when the key has never been
        // stored.
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_enable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_enable_default));
    }

    /**
     * Service foreground setting
     */
    public boolean isServiceForeground() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_foreground_enable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_foreground_enable_default));
    }

    /**
     * Hidden foreground setting
     */
    public boolean isHiddenForeground() {
        // The hidden-status flag is read independently of the foreground flag; any link between
        // the two is up to callers.
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_foreground_hide_status_key),
                mContext.getResources().getBoolean(R.bool.settings_service_foreground_hide_status_default));
    }

    /**
     * Toasts setting
     */
    public boolean showToasts() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_show_toasts_key),
                mContext.getResources().getBoolean(R.bool.settings_service_show_toasts_default));
    }

    /**
     * Start at boot setting
     */
    public boolean startAtBoot() {
        // BootBroadcastReceiver checks this before it restarts the service at boot.
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_start_boot_key),
                mContext.getResources().getBoolean(R.bool.settings_service_start_boot_default));
    }

    /**
     * Disabled on call setting
     */
    public boolean isDisabledOnCall() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_call_disable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_call_disable_default));
    }

    /**
     * Tethered W-LAN setting
     */
    public boolean isDisabledOnTethered() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_tether_disable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_tether_disable_default));
    }

    /**
     * Disabled on charge setting
     */
    public boolean isDisabledOnCharge() {
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_charging_disable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_charging_disable_default));
    }

    /**
     * Disabled on airplane mode setting
     */
    public boolean isDisabledOnAirplane() {
        // As with the other flags, a value stored under this key with a non-boolean type makes
        // getBoolean throw ClassCastException.
        return mPrefs.getBoolean(mContext.getString(R.string.settings_service_airplane_disable_key),
                mContext.getResources().getBoolean(R.bool.settings_service_airplane_disable_default));
    }
}
