/*
 * Receives the result of a script run for the user interface.
 */
package com.welvavex.unity.script;

import com.welvavex.unity.script.json.ScriptResult;

public interface ScriptUiCallback {
    void onScriptResult(final ScriptResult scriptResult);
}
