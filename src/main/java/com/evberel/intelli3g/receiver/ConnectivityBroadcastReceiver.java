/*
 * Turns every broadcast it gets into a start request for Intelli3GService carrying a fixed
 * connectivity action; the received intent's action and extras aren't passed on.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.intelli3g.Intelli3GService;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, Intelli3GService.class);
        serviceIntent.setAction("action.intelli3g.EVENT_CONNECTIVITY_CHANGE");
        context.startService(serviceIntent);
    }
}
