/*
 * On boot, restarts the service through NetUtils, but only when the start-at-boot setting is on.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evberel.intelli3g.NetUtils;
import com.evberel.intelli3g.prefs.Prefs;

public class BootBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = BootBroadcastReceiver.class.getName();

    private Prefs mPrefs;
    private NetUtils mUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "booted up, starting service");
        // Both helpers are built anew from the broadcast's context on every call, so the fields
        // carry nothing between broadcasts.
        mUtils = new NetUtils(context);
        mPrefs = new Prefs(context);
        if(mPrefs.startAtBoot())
            mUtils.restartService();
    }
}
