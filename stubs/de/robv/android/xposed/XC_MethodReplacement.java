/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit): a callback whose answer replaces
 * the hooked method.
 */
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        // An exception escapes here; real Xposed records it with setThrowable.
        param.setResult(replaceHookedMethod(param));
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
