package com.welvavex.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression matched against one input.
 */
public class MatcherWrapper {
    private final Matcher matcher;

    public MatcherWrapper(String regex, CharSequence input) {
        this.matcher = Pattern.compile(regex).matcher(input);
    }

    /**
     * Replaces every match; $n in the replacement stands for group n, and a group that took no
     * part in the match is replaced by nothing.
     */
    public String replaceAll(String replacement) {
        return matcher.replaceAll(replacement);
    }
}
