/*
 * Stand-in for one SIM slot's phone on a dual-SIM device (see MSimPhoneFactory): there is no radio
 * here, so the preferred network type asked for is recorded and logged.
 */
package com.android.internal.telephony.msim;

import android.os.Message;
import android.util.Log;

public class DualSimPhone {

    private final int mSubscription;

    public int preferredNetworkType = -1;

    DualSimPhone(int subscription) {
        mSubscription = subscription;
    }

    /**
     * The response message is never sent, unlike a real phone's reply.
     */
    public void setPreferredNetworkType(int networkType, Message response) {
        preferredNetworkType = networkType;
        Log.i("DualSimPhone", "SIM " + mSubscription + ": preferred network type " + networkType);
    }
}
