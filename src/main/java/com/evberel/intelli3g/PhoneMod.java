/*
 * Runs as an Xposed module inside system processes and applies the network mode changes the app
 * requests. initZygote picks the phone factory class from the dual-SIM preferences and hooks its
 * phone-creating method; when that runs, the hook keeps its Context in mContext and registers
 * mBroadcastReceiver, which hands each requested mode to setPreferredNetworkType. That method
 * needs both mContext and mClsPhoneFactory, so it only works after the hook has fired.
 */
package com.evberel.intelli3g;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class PhoneMod
{
	private static boolean		mIsMotoDualSim		= false;
	private static boolean		mIsSamsungDualSim	= false;
	private static Class<?>		mClsPhoneFactory	= null;
	private static Context		mContext			= null;
	/**
	 * Only acts on the change action with the mode extra present, so the 0 default is never used.
	 */
	private static BroadcastReceiver	mBroadcastReceiver	= new BroadcastReceiver()
															{

																@Override
																public void onReceive(Context context, Intent intent)
																{
																	if (intent.getAction().equals(
																			"action.intelli3g.CHANGE_NETWORK_TYPE"))
																	{
																		if (intent
																				.hasExtra("extra.intelli3g.NETWORK_TYPE"))
																		{
																			int networkType = intent
																					.getIntExtra(
																							"extra.intelli3g.NETWORK_TYPE",
																							0);
																			setPreferredNetworkType(networkType);
																		}
																	}
																}
															};

	public static void initZygote(XSharedPreferences prefs)
	{
		try
		{
			String makePhoneMethod = null;
			mIsMotoDualSim = prefs.getBoolean("settings_key_moto_dual_sim_support", false);
			mIsSamsungDualSim = prefs.getBoolean("settings_key_samsung_dual_sim_support", false);

			// The Moto flag wins when both dual-SIM flags are set; both dual-SIM paths hook
			// makeMultiSimDefaultPhone, the single-SIM path makeDefaultPhone.
			if (mIsMotoDualSim)
			{
				mClsPhoneFactory = XposedHelpers.findClass("com.codeaurora.telephony.msim.MSimPhoneFactory", null);
				makePhoneMethod = "makeMultiSimDefaultPhone";
			}
			else if (mIsSamsungDualSim)
			{
				mClsPhoneFactory = XposedHelpers.findClass("com.android.internal.telephony.msim.MSimPhoneFactory",
						null);
				makePhoneMethod = "makeMultiSimDefaultPhone";
			}
			else
			{
				mClsPhoneFactory = XposedHelpers.findClass("com.android.internal.telephony.PhoneFactory", null);
				makePhoneMethod = "makeDefaultPhone";
			}
			// register the network type receiver once the phone process has created its phone
			XposedHelpers.findAndHookMethod(mClsPhoneFactory, makePhoneMethod, Context.class, new XC_MethodHook() {

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable
				{
					mContext = ((Context) param.args[0]);
					if (mContext != null)
					{
						IntentFilter intentFilter = new IntentFilter("action.intelli3g.CHANGE_NETWORK_TYPE");
						// The permission argument makes the receiver ignore broadcasts from
						// senders lacking it; the null handler delivers on this process's main
						// thread.
						mContext.registerReceiver(mBroadcastReceiver, intentFilter,
								"com.evberel.intelli3g.permission.CHANGE_NETWORK_TYPE", null);
					}
				}
			});
		} catch (Throwable t)
		{
			// If the class or method is not found, the failure is only logged and no receiver is
			// registered, so no mode change is ever applied.
			XposedBridge.log(t);
		}
	}

	@SuppressLint("NewApi")
	private static void setPreferredNetworkType(int networkType)
	{
		// The setting is written before and outside the try, so it stays changed even if the phone
		// call below fails.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			Settings.Global.putInt(mContext.getContentResolver(), "preferred_network_mode", networkType);
		else
			Settings.Secure.putInt(mContext.getContentResolver(), "preferred_network_mode", networkType);
		try
		{
			// With a dual-SIM flag, phones 0 and 1 both get the same mode and a null phone is
			// skipped; the null Message requests no completion reply.
			if (mIsMotoDualSim || mIsSamsungDualSim)
			{
				Class<?>[] paramArgsPhone = new Class<?>[] { int.class };

				Object defPhoneOne = XposedHelpers.callStaticMethod(mClsPhoneFactory, "getPhone", paramArgsPhone, 0);
				Object defPhoneTwo = XposedHelpers.callStaticMethod(mClsPhoneFactory, "getPhone", paramArgsPhone, 1);
				Class<?>[] paramArgs = new Class<?>[] { int.class, Message.class };

				if (defPhoneOne != null)
					XposedHelpers.callMethod(defPhoneOne, "setPreferredNetworkType", paramArgs, networkType, null);

				if (defPhoneTwo != null)
					XposedHelpers.callMethod(defPhoneTwo, "setPreferredNetworkType", paramArgs, networkType, null);
			}
			else
			{
				Object defPhone = XposedHelpers.callStaticMethod(mClsPhoneFactory, "getDefaultPhone");
				if (defPhone != null)
				{
					Class<?>[] paramArgs = new Class<?>[] { int.class, Message.class };
					XposedHelpers.callMethod(defPhone, "setPreferredNetworkType", paramArgs, networkType, null);
				}
			}
		} catch (Throwable t)
		{
			log("setPreferredNetworkType failed: " + t.getMessage());
			XposedBridge.log(t);
		}
	}

	/**
	 * Returns false here; Xposed3GHook swaps in a body returning true within the app's own process
	 * when the module runs.
	 */
	public static boolean isModuleLoaded()
	{
		return false;
	}

	private static void log(String msg)
	{
		XposedBridge.log(PhoneMod.class.getName() + ": " + msg);
	}
}
