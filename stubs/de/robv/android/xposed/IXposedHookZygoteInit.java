/*
 * Stand-in for the Xposed framework, the host that loads this module and cannot be had here:
 * the hook called when the zygote starts.
 */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {

    void initZygote(StartupParam startupParam) throws Throwable;

    /** What the framework hands to initZygote; this module reads nothing of it. */
    final class StartupParam {
    }
}
