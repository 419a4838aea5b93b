/*
 * Carries what a script run returns after an attribute change: a form summary, a raw data string,
 * the trigger that started the run and the attribute it concerned. It extends Result and is filled
 * through its setters. The setters for attribute and trigger return this, so they can be chained.
 * toString leaves out the trigger.
 */
package com.welvavex.unity.script.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.script.json.scriptchain.Result;

public class OnAttributeChangedScriptResult extends Result {
    private Summary summary;
    private String data;
    @JsonIgnore private AttributeDefinition attribute;
    private ScriptData.Trigger trigger;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public AttributeDefinition getAttribute() {
        return attribute;
    }

    /**
     * Returns this so the call can be chained with setTrigger.
     */
    public OnAttributeChangedScriptResult setAttribute(AttributeDefinition attribute) {
        this.attribute = attribute;
        return this;
    }

    public ScriptData.Trigger getTrigger() {
        return trigger;
    }

    public OnAttributeChangedScriptResult setTrigger(ScriptData.Trigger trigger) {
        this.trigger = trigger;
        return this;
    }

    @Override
    public String toString() {
        return "OnAttributeChangedScriptResult{" +
                "summary=" + summary +
                ", data='" + data + '\'' +
                ", attribute=" + attribute +
                '}';
    }
}
