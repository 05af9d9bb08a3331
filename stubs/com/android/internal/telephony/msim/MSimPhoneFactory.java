/*
 * Stand-in for the phone factory of a Samsung dual-SIM device, which android-all does not have:
 * the members that PhoneMod calls, with one DualSimPhone per SIM slot.
 */
package com.android.internal.telephony.msim;

import android.content.Context;

public class MSimPhoneFactory {

    private static final DualSimPhone[] sPhones = { new DualSimPhone(0), new DualSimPhone(1) };

    /** The phone process calls it once to make its phones; here they exist from the start. */
    public static void makeMultiSimDefaultPhone(Context context) {
    }

    public static DualSimPhone getPhone(int subscription) {
        return sPhones[subscription];
    }
}
