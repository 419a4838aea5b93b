package com.welvavex.unity.script;

import com.welvavex.common.sqlite.database.TextUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs form scripts on the platform's JavaScript engine, with helpers for building script text.
 */
public abstract class ScriptUtils {

    /**
     * Runs the script; the value of its last expression, if any, goes to the callback.
     */
    public abstract void runJavascript(String script, ScriptCallback scriptCallback);

    /**
     * Escapes text for use inside a double-quoted JavaScript string literal.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '"': builder.append("\\\""); break;
                case '\'': builder.append("\\'"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '\u2028': builder.append("\\u2028"); break;
                case '\u2029': builder.append("\\u2029"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * True for text that a script gives back when it has no value: null, empty, "null" or
     * "undefined".
     */
    public static boolean isEmptyJavascript(String text) {
        return TextUtils.isEmptyJavascript(text);
    }

    /**
     * Runs the task on a thread of its own and waits for its result, so a script thread can call
     * code that must not run on it.
     */
    public static <T> T executeAndWait(Callable<T> task) throws InterruptedException {
        final FutureTask<T> futureTask = new FutureTask<>(task);
        new Thread(futureTask, "script-call").start();
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
