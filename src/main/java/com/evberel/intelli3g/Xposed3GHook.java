/*
 * Entry point the Xposed framework calls: at zygote start it loads the app's preferences and sets
 * up PhoneMod, and when the app's own package loads it makes PhoneMod.isModuleLoaded return true.
 */
package com.evberel.intelli3g;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class Xposed3GHook implements IXposedHookLoadPackage, IXposedHookZygoteInit
{
	public static final String	PACKAGE_NAME	= Xposed3GHook.class.getPackage().getName();

	public void initZygote(StartupParam startupParam) throws Throwable
	{
		// Preferences are looked up by package name, so PACKAGE_NAME, taken from this class's Java
		// package, has to equal the app's package.
		XSharedPreferences prefs = new XSharedPreferences(PACKAGE_NAME);
		PhoneMod.initZygote(prefs);
	}

	@Override
	public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable
	{
		// lets the app detect that the module is active
		if (lpparam.packageName.equals(PhoneMod.class.getPackage().getName()))
		{
			// The package check compares against PhoneMod's Java package, so the replacement only
			// lands when the app id and Java package match.
			XposedHelpers.findAndHookMethod(PhoneMod.class.getName(), lpparam.classLoader, "isModuleLoaded",
					new XC_MethodReplacement() {

						@Override
						protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable
						{
							return true;
						}
					});
		}
	}
}
