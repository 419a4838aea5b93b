/*
 * Holds a dialog's title, message and up to three buttons, and any of these may be null.
 * localise() calls localise on each non-null part in a fixed order. It assigns no field here, and
 * the strings returned by the title and message are discarded.
 */
package com.welvavex.unity.script.json.scriptchain;

import java.io.Serializable;

public class Prompt implements Serializable {

    private static final long serialVersionUID = -5101875031924087183L;

    private LocalisableText title;
    private LocalisableText message;
    private Button positive;
    private Button neutral;
    private Button negative;

    public LocalisableText getTitle() {
        return title;
    }

    public void setTitle(LocalisableText title) {
        this.title = title;
    }

    public LocalisableText getMessage() {
        return message;
    }

    public void setMessage(LocalisableText message) {
        this.message = message;
    }

    public Button getPositive() {
        return positive;
    }

    public void setPositive(Button positive) {
        this.positive = positive;
    }

    public Button getNeutral() {
        return neutral;
    }

    public void setNeutral(Button neutral) {
        this.neutral = neutral;
    }

    public Button getNegative() {
        return negative;
    }

    public void setNegative(Button negative) {
        this.negative = negative;
    }

    /**
     * Null parts are skipped, so a prompt with only a message can be localised without error.
     */
    public void localise() {
        if (title != null) {title.localise();}
        if (message != null) {message.localise();}
        if (positive != null) {positive.localise();}
        if (neutral != null) {neutral.localise();}
        if (negative != null) {negative.localise();}
    }
}
