/*
 * Forwards any broadcast it receives to Intelli3GService as a start request with a fixed power-on
 * action, without checking the incoming action or extras.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.intelli3g.Intelli3GService;

public class PowerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, Intelli3GService.class);
        serviceIntent.setAction("action.intelli3g.EVENT_POWER_ON");
        context.startService(serviceIntent);
    }
}
