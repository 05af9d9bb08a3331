/*
 * Drives the settings screen by inflating the entries from R.xml.settings, looking each one up by
 * its string-resource key, and reacting to stored changes through the shared-preferences listener.
 * Each change is routed by key to NetUtils calls that switch modes or stop or restart the service,
 * and to updates of sibling checkboxes that keep related options exclusive. updatePrefs copies the
 * current state from NetUtils back into the toggle and service switches. When PhoneMod reports its
 * module is not loaded, the service is stopped, the screen is disabled and an analytics event is
 * sent.
 */
package com.evberel.intelli3g;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evberel.intelli3g.prefs.Prefs;
import com.evberel.intelli3g.prefs.PrefsHM;

public class Intelli3GPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = Intelli3GPreferenceFragment.class.getName();
	
	private SharedPreferences mSharedPrefs;
	
	/**
	 * About-section entries; onPreferenceTreeClick compares the clicked preference against these
	 * by reference.
	 */
	private Preference mSupportPreference, mDonatePreference,
		mGplusPreference, mTranslatePreference, mFAQPreference;
	private PreferenceScreen mPreferenceScreen;
	private SwitchPreference mToggleModePreference, mServicePreference;
	private ListPreference mHMTypePreference, mLMTypePreference;
	private CheckBoxPreference mHMScreenOnPreference, mHMUnlockPreference,
		mHMAppsMonitorPreference, mDualSimMotoPreference, mDualSimSamsungPreference;
	
	/**
	 * Helpers built in onCreate from the hosting activity; every handler below uses them without a
	 * null check.
	 */
	private Prefs mPrefs;
	private NetUtils mUtils;
	private PrefsHM mPrefsHM;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mPrefs = new Prefs(getActivity());
        mUtils = new NetUtils(getActivity());
        mPrefsHM = new PrefsHM(getActivity());

		addPreferencesFromResource(R.xml.settings);

		// The listener is registered here and in onResume and removed in onPause, so changes made
		// while paused are not handled here; onResume then resyncs through updatePrefs.
		mSharedPrefs = getPreferenceScreen().getSharedPreferences();
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
		// Each cast requires settings.xml to declare that key with the matching widget type.
		mPreferenceScreen = (PreferenceScreen) findPreference(getString(R.string.settings_preference_key));
		mToggleModePreference = (SwitchPreference)
				findPreference(getString(R.string.settings_toggle_mode_key));
		mHMTypePreference = (ListPreference)
				findPreference(getString(R.string.settings_high_mode_key));
		mLMTypePreference = (ListPreference)
				findPreference(getString(R.string.settings_low_mode_key));
		mServicePreference = (SwitchPreference)
				findPreference(getString(R.string.settings_service_enable_key));
		mHMScreenOnPreference = (CheckBoxPreference)
				findPreference(getString(R.string.settings_hm_on_screen_on_key));
		mHMUnlockPreference = (CheckBoxPreference)
				findPreference(getString(R.string.settings_hm_on_unlock_key));
		mHMAppsMonitorPreference = (CheckBoxPreference)
				findPreference(getString(R.string.settings_hm_apps_monitor_key));
		mDualSimMotoPreference = (CheckBoxPreference)
				findPreference(getString(R.string.settings_moto_dual_sim_support_key));
		mDualSimSamsungPreference = (CheckBoxPreference)
				findPreference(getString(R.string.settings_samsung_dual_sim_support_key));
		
		mFAQPreference = findPreference(getString(R.string.settings_about_faq_key));
		mDonatePreference = findPreference(getString(R.string.settings_about_donate_key));
		mSupportPreference = findPreference(getString(R.string.settings_about_support_key));
		mGplusPreference = findPreference(getString(R.string.settings_about_gplus_key));
		mTranslatePreference = findPreference(getString(R.string.settings_about_translations_key));
		
		// not supported
		Log.d(TAG, "isModuleLoaded "+PhoneMod.isModuleLoaded());
		// When unsupported, the service is stopped and its switch unchecked before the error is
		// shown; onResume still calls updatePrefs afterwards.
		if(!PhoneMod.isModuleLoaded()) {
			mUtils.stopService();
			mServicePreference.setChecked(false);
			showError();		
		} else {	
			updatePrefs();		
		}
			
	}
	
	private void showError() {
		// Disabling the root screen greys out every entry; the dialog button's handler is empty,
		// so pressing it only closes the dialog.
		mPreferenceScreen.setEnabled(false);
    	new AlertDialog.Builder(getActivity())
    	.setTitle(R.string.error_title)
    	.setMessage(R.string.error_message)
		.setPositiveButton(R.string.error_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
    	}).show();
    	// track if module not loaded
        Tracker tracker = ((Intelli3GApp)getActivity().getApplication()).getTracker();
    	// Sends one event, category app and action not_supported, through the application's lazily
    	// created tracker.
    	tracker.send(new HitBuilders.EventBuilder()
        .setCategory("app")
        .setAction("not_supported")
        .build());
    }

	@Override
	public void onResume() {
		super.onResume();
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		updatePrefs();		
	}
	
	@Override
	public void onPause() {
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * If isLM and isHM are both false, the toggle keeps its stored value. If both are true, it
	 * ends up checked because isHM is tested last.
	 */
	private void updatePrefs() {
		if (mUtils.isLM()) {
			mToggleModePreference.setChecked(false);
		}
		if (mUtils.isHM()) {
			mToggleModePreference.setChecked(true);
		}
		// Each summary shows the label of the stored list value.
		mHMTypePreference.setSummary(mHMTypePreference.getEntry());
		mLMTypePreference.setSummary(mLMTypePreference.getEntry());
		
		// The service switch follows whether the service is running, not the stored setting.
		if (mUtils.isNetworkServiceRunning()) {
			mServicePreference.setChecked(true);
        } else {
			mServicePreference.setChecked(false);
        }
		
	}

	/**
	 * Each about entry opens its web page and returns true to mark the click as handled. Any other
	 * preference gets the default handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {
		boolean result = true;
		if (pref == mSupportPreference) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://forum.xda-developers.com/nexus-4/themes-apps/app-intelli3g-2g-3g-4g-toggle-battery-t2580234"));
			startActivity(intent);
		} else if (pref == mDonatePreference) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://donate.example"));
			startActivity(intent);
		} else if (pref == mGplusPreference) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://plus.google.com/communities/112708768870659073124"));
			startActivity(intent);
		} else if (pref == mTranslatePreference) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://intelli3g.oneskyapp.com"));
			startActivity(intent);
		} else if (pref == mFAQPreference) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.faq.example/intelli3g"));
			startActivity(intent);
		} else{
			result = super.onPreferenceTreeClick(prefScreen, pref);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		// ignore changes while not attached to an activity
		if (!isAdded()) {
			return;
		}
		// on toggle change
		if (key.equals(getString(R.string.settings_toggle_mode_key))) {
			// Reads the value just saved: checked selects high mode, unchecked selects low mode.
			if (mPrefs.toggleMode()) {
				mUtils.switchToHighMode();
			} else {
				mUtils.switchToLowMode();
			}
		}
		// on service enable
		else if (key.equals(getString(R.string.settings_service_enable_key))) {
			if (mPrefs.isServiceEnabled()) {
				mUtils.restartService();
			} else {
				mUtils.stopService();
			}
		}
		// on foreground service enable
		else if (key.equals(getString(R.string.settings_service_foreground_enable_key))) {
			// These service options are applied by restarting the service.
			mUtils.restartService();
		}
		// on hm type change
		else if (key.equals(getString(R.string.settings_high_mode_key))) {
			// With the toggle checked, picking another high-mode entry switches to it at once,
			// refreshes the summary and restarts the service. With the toggle unchecked, only the
			// summary refresh and restart happen.
			if (mToggleModePreference.isChecked()) {
				mUtils.switchToHighMode();
			}
			mHMTypePreference.setSummary(mHMTypePreference.getEntry());
			mUtils.restartService();
		}
		// on lm type change
		else if (key.equals(getString(R.string.settings_low_mode_key))) {
			// Same as the high-mode case, except the new type is applied at once only while the
			// toggle is unchecked.
			if (!mToggleModePreference.isChecked()) {
				mUtils.switchToLowMode();
			}
			mLMTypePreference.setSummary(mLMTypePreference.getEntry());
			mUtils.restartService();
		}
		// on foreground status hide change
		else if (key.equals(getString(R.string.settings_service_foreground_hide_status_key))) {
			mUtils.restartService();
		}
		// hm on screen on
		else if (key.equals(getString(R.string.settings_hm_on_screen_on_key))) {
			// Screen-on, unlock and apps-monitor triggers are kept exclusive. Unchecking a box
			// fires this listener again for its key, but those branches only act on a checked
			// value, so the cascade stops there. The service restarts here only if apps monitor
			// was on.
			if (mPrefsHM.onScreenOn()) {
				mHMUnlockPreference.setChecked(false);
				if (mHMAppsMonitorPreference.isChecked()) {
					mHMAppsMonitorPreference.setChecked(false);
					mUtils.restartService();
				}
			}
		}
		// hm on unlock
		else if (key.equals(getString(R.string.settings_hm_on_unlock_key))) {
			// Same exclusion as the screen-on branch, with the two checkboxes' roles swapped.
			if (mPrefsHM.onUnlock()) {
				mHMScreenOnPreference.setChecked(false);
				if (mHMAppsMonitorPreference.isChecked()) {
					mHMAppsMonitorPreference.setChecked(false);
					mUtils.restartService();
				}
			}
		}
		// on hm apps monitor
		else if (key.equals(getString(R.string.settings_hm_apps_monitor_key))) {
			// The restart happens whether apps monitor was turned on or off; the other two
			// triggers are cleared only when it is on.
			mUtils.restartService();
			if (mHMAppsMonitorPreference.isChecked()) {
				mHMUnlockPreference.setChecked(false);
				mHMScreenOnPreference.setChecked(false);
			}
		}
		// toggle sim support
		else if (key.equals(getString(R.string.settings_moto_dual_sim_support_key))) {
			// The two dual-sim options are exclusive. If the other one was checked, unchecking it
			// runs that option's own branch, which also shows the disabled toast.
			if (mDualSimMotoPreference.isChecked()) {
				mDualSimSamsungPreference.setChecked(false);
				Toast.makeText(getActivity(), getString(R.string.toast_multisim_enabled), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.toast_multisim_disabled), Toast.LENGTH_SHORT).show();
			}			
		}
		else if (key.equals(getString(R.string.settings_samsung_dual_sim_support_key))) {
			// Same as the branch above, with the two options swapped.
			if (mDualSimSamsungPreference.isChecked()) {
				mDualSimMotoPreference.setChecked(false);
				Toast.makeText(getActivity(), getString(R.string.toast_multisim_enabled), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.toast_multisim_disabled), Toast.LENGTH_SHORT).show();				
			}
		}
	}
}
