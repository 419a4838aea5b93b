/*
 * Runs a JavaScript snippet in a new Nashorn engine with the callback bound as the global
 * UnityClient. Any non-empty, defined result is passed back to that same callback.
 */
package com.welvavex.common;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.script.ScriptCallback;
import com.welvavex.unity.script.ScriptUtils;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class FxScriptUtils extends ScriptUtils {

    static {
        //enable ES6 features such as arrow functions
        System.setProperty("nashorn.args", "--language=es6");
    }

    @Override
    public void runJavascript(String script, ScriptCallback scriptCallback) {
        // A fresh engine for each call means no globals carry over between scripts.
        ScriptEngineManager engineManager = new ScriptEngineManager();
        ScriptEngine engine = engineManager.getEngineByName("nashorn");
        engine.put("UnityClient", new FxScriptCallback(scriptCallback));
        Object result = null;
        try {
            result = engine.eval(script);
        } catch (ScriptException e) {
            // On a script error the result stays null, so nothing is sent back to the callback.
            LogUtils.e("Error running javascript.", e);
        }
        if (result != null && !TextUtils.isEmpty(result.toString())) {

            //a script without a result value evaluates to "undefined"
            if (!result.toString().equals("undefined")){
                scriptCallback.callback(result.toString());
            }
        }
    }
}
