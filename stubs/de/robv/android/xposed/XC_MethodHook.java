// Stand-in for the Xposed framework API (not served here): a callback run before/after a hooked member.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Setting a result in beforeHookedMethod skips the original member. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
