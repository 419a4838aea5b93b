/*
 * Resolves the text for a script-chain element. It first looks up a platform string resource named
 * by the key, falls back to stored text if none is found, and then fills placeholders with
 * MessageFormat. The key, display text and empty-display text come in through setters (setAlias is
 * another way to set the display text). Each call to localise or getLocalisedText repeats the
 * lookup, since nothing is cached.
 */
package com.welvavex.unity.script.json.scriptchain;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.io.Serializable;
import java.text.MessageFormat;

public class LocalisableText implements Serializable {

    private static final long serialVersionUID = 6102377678713237894L;

    private String key;
    private String displayText;
    /**
     * Fallback used only when localise is called with a single empty string and no resource
     * matches.
     */
    private String emptyDisplayText;

    public LocalisableText() {

    }

    public LocalisableText(String displayText) {
        this.displayText = displayText;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setAlias(String alias) {
        setDisplayText(alias);
    }

    public String getDisplayText() {
        return displayText;
    }

    public LocalisableText setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    public String getLocalisedText(Object... args) {
        return localise(args);
    }

    public String getEmptyDisplayText() {
        return emptyDisplayText;
    }

    public LocalisableText setEmptyDisplayText(String emptyDisplayText) {
        this.emptyDisplayText = emptyDisplayText;
        return this;
    }

    public String localise(Object... args) {
        String localisedText = null;
        String template = null;
        // A lone empty-string argument selects the empty case: localise("") looks up key +
        // "_error_message" and falls back to emptyDisplayText instead of displayText.
        boolean emptyArgs = args != null && args.length == 1 && args[0] instanceof String && com.welvavex.common.sqlite.database.TextUtils.isEmpty((String) args[0]);
        if (key != null) {
            int identifier;
            if(emptyArgs) {
                identifier = Platform.getInstance().getIdentifier(key + "_error_message", "string", Platform.getInstance().getPackageName());
            }
            else {
                String stringsKey;
                // The "continue" key is looked up as the btn_continue string resource
                if (key.equals("continue")) {
                    stringsKey = "btn_continue";
                } else {
                    stringsKey = key;
                }
                identifier = Platform.getInstance().getIdentifier(stringsKey, "string", Platform.getInstance().getPackageName());
            }
            // getIdentifier returns 0 when no resource matches, which leaves template null so the
            // stored text is used.
            if (identifier != 0) {
                template = Platform.getInstance().getString(identifier);
            }
        }

        if (template == null) {
            if(emptyArgs) {
                template = emptyDisplayText;
            }
            else {
                template = displayText;
            }
        }

        if (template == null) {
            localisedText = "";
        } else {
            // A call with no arguments passes an empty array, not null, so the template still goes
            // through MessageFormat, which treats single quotes as escapes.
            if (args != null) {
                try {
                    // A malformed pattern makes format throw; the error is logged and an empty
                    // string is returned instead.
                    localisedText = MessageFormat.format(template, args);
                } catch (Exception e) {
                    LogUtils.e("Message format Exception");
                    localisedText = "";
                }
            } else {
                localisedText = template;
            }
        }

        return localisedText;
    }

}
