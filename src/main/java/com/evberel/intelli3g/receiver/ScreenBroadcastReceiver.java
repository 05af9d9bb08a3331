/*
 * Maps screen-off and screen-on broadcasts to start requests for Intelli3GService, each with its
 * own action string.
 */
package com.evberel.intelli3g.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.intelli3g.Intelli3GService;

/**
 * Triggers events on screen off/on.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action matches neither branch and is ignored, so no request is sent.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            Intent serviceIntent = new Intent(context, Intelli3GService.class);
            serviceIntent.setAction("action.intelli3g.EVENT_SCREEN_OFF");
            context.startService(serviceIntent);
        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            // Same request as above apart from the action; startService also delivers it to the
            // service if it is already running.
            Intent serviceIntent = new Intent(context, Intelli3GService.class);
            serviceIntent.setAction("action.intelli3g.EVENT_SCREEN_ON");
            context.startService(serviceIntent);
        }
    }
}
