/*
 * Describes what should run when a script is triggered: the object it comes from, the script text,
 * the field definition, the trigger type and whether it happens on create. toString prints every
 * field except the script text.
 */
package com.welvavex.unity.script;

import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.script.json.ScriptData;

public class ScriptTriggerEvent {
    /** Object the event originates from */
    public Object source;

    /** Script to run */
    public String script;
    /** Field definition */
    public AttributeDefinition attributeDefinition;
    /** Trigger type */
    public ScriptData.Trigger trigger;

    /** Whether this is a create event */
    public boolean create;

    /**
     * Uses the definition itself as the source and takes its parse-value regex as the script, so
     * attributeDefinition must not be null here.
     */
    public ScriptTriggerEvent(AttributeDefinition attributeDefinition, ScriptData.Trigger trigger, boolean create) {
        this(attributeDefinition, attributeDefinition.getParseValueRegex(), attributeDefinition, trigger, create);
    }

    public ScriptTriggerEvent(Object source, String script, AttributeDefinition attributeDefinition, ScriptData.Trigger trigger, boolean create) {
        this.source = source;
        this.script = script;
        this.attributeDefinition = attributeDefinition;
        this.trigger = trigger;
        this.create = create;
    }

    @Override
    public String toString() {
        return "ScriptTriggerEvent{" +
            "source=" + source +
            ", attributeDefinition=" + attributeDefinition +
            ", trigger=" + trigger +
            ", create=" + create +
            '}';
    }
}
