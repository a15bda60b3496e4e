// Stand-in for the Bmob cloud SDK entry point: remembers the app so LocalStore can find its folders.
package cn.bmob.v3;

import android.content.Context;

public class Bmob {
    public static void initialize(Context context, String appKey, String channel) {
        LocalStore.init(context);
    }
}
