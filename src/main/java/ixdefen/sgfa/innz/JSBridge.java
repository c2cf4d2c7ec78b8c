/*
 * Turns a Java-side event into one evaluated JavaScript call.
 */
package ixdefen.sgfa.innz;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

/**
 * Calls the game's script: the channel names the function, each argument is passed as a quoted
 * JS string, and the call runs on the game thread.
 */
public class JSBridge {

    public static void callJSCallback(String channel, String... args) {
        StringBuilder script = new StringBuilder(channel).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) script.append(',');
            // quote adds the surrounding quotes and escapes inner quotes and backslashes. For
            // example, callJSCallback("payCallback","onPayFailed","g1","3") builds
            // payCallback("onPayFailed","g1","3");
            script.append(JSONObject.quote(args[i]));
        }
        String call = script.append(");").toString();
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(call));
    }
}
