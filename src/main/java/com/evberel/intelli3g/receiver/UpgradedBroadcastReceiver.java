/*
 * Restarts the service through NetUtils on every broadcast it gets, logged as an upgrade. Unlike
 * the boot receiver, it checks no setting first.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evberel.intelli3g.NetUtils;

public class UpgradedBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = UpgradedBroadcastReceiver.class.getName();

    private NetUtils mUtils;

    @Override
    public void onReceive(Context context, Intent intent) {
        mUtils = new NetUtils(context);
        Log.d(TAG, "upgraded, restarting service");
        mUtils.restartService();
    }
}
