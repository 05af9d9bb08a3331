/*
 * Turns the system unlock broadcast into a start command for Intelli3GService with the app's own
 * action string, so the service does the work and the receiver returns at once.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.intelli3g.Intelli3GService;

public class UserBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered by the service for USER_PRESENT; forwards the unlock as EVENT_USER_PRESENT.
        Intent serviceIntent = new Intent(context, Intelli3GService.class);
        serviceIntent.setAction("action.intelli3g.EVENT_USER_PRESENT");
        context.startService(serviceIntent);
    }
}
