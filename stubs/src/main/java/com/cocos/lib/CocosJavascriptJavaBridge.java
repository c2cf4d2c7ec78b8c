/*
 * Stand-in for the Cocos engine's script bridge: no script engine runs here, so evalString logs
 * the script it was given under the tag "evalString".
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {

    public static final String TAG = "evalString";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
