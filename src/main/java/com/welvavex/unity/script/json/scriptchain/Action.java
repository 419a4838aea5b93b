package com.welvavex.unity.script.json.scriptchain;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * An action that a script result asks the app to launch: its name and the data it needs, as
 * parsed from the script's JSON.
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LinkedHashMap<String, Object> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedHashMap<String, Object> getData() {
        return data;
    }

    public void setData(LinkedHashMap<String, Object> data) {
        this.data = data;
    }
}
