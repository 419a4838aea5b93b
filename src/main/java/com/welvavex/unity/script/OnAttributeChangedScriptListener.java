/*
 * Receives the result of a script run after an attribute changes.
 */
package com.welvavex.unity.script;

import com.welvavex.unity.script.json.OnAttributeChangedScriptResult;

public interface OnAttributeChangedScriptListener {
    void onScriptResult(final OnAttributeChangedScriptResult onAttributeChangedScriptResult);
}
