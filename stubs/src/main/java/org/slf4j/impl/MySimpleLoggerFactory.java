package org.slf4j.impl;

import org.slf4j.Logger;

/**
 * Stands in for the program's own logger factory kept in slf4j's binding package
 * (org.slf4j.impl), which no slf4j jar has. It hands on to slf4j-simple: its loggers are
 * slf4j-simple loggers, writing where slf4j-simple is configured to (the
 * org.slf4j.simpleLogger.* system properties).
 */
public class MySimpleLoggerFactory extends SimpleLoggerFactory {

    private final boolean allLevels;

    /**
     * @param allLevels whether the loggers made here log every level, trace included, so that the
     *                  callers decide themselves what to log; otherwise slf4j-simple's configured
     *                  level applies
     */
    public MySimpleLoggerFactory(boolean allLevels) {
        this.allLevels = allLevels;
    }

    /**
     * @param cached whether to return the one logger this factory keeps for the name, rather than
     *               a new one
     */
    public Logger getLogger(String name, boolean cached) {
        Logger logger = cached ? getLogger(name) : new SimpleLogger(name);
        if (allLevels && logger instanceof SimpleLogger) {
            ((SimpleLogger) logger).currentLogLevel = SimpleLogger.LOG_LEVEL_TRACE;
        }
        return logger;
    }
}
