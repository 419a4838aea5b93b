/*
 * Event carrying a battery level and a charging State. Both fields are set only in the constructor
 * and read through getters, and toString formats them for logging.
 */
package com.welvavex.tpsdk.events;

import com.welvavex.util.AbstractEvent;

public class BatteryEvent extends AbstractEvent {
    public enum State {
        Unknown,
        Charging,
        Discharging,
    }

    private int level;
    private State state;

    public BatteryEvent(int level, State state) {
        this.level = level;
        this.state = state;
    }

    public int getLevel() {
        return level;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "BatteryEvent{"
                + "level=" + level
                + ", state=" + state
                + '}';
    }
}
