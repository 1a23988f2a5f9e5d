// Stand-in for JPush's Android SDK (cn.jpush.android.api.JPushInterface), which no registry here serves.
// Only the two calls MainActivity makes; they do nothing (the call is behind a literal that is false here).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void setDebugMode(boolean debug) {}

    public static void init(Context context) {}
}
