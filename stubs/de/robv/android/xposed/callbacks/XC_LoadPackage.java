// Stand-in for the Xposed framework API (not served here): what the host hands a module for a loaded package.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
