/*
 * Runs a script identified by name.
 */
package com.welvavex.unity.script;

public interface ScriptRunner {
    void runScript(String name);
}
