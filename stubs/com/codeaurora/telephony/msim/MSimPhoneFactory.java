/*
 * Stand-in for the phone factory of a Moto dual-SIM device, which android-all does not have: it
 * makes the same stand-in phones as the Samsung one.
 */
package com.codeaurora.telephony.msim;

public class MSimPhoneFactory extends com.android.internal.telephony.msim.MSimPhoneFactory {
}
