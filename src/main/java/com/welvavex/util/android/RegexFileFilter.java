package com.welvavex.util.android;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose whole name matches a regular expression. Without one, it accepts none.
 */
public class RegexFileFilter implements FileFilter {

    private Pattern pattern;

    public RegexFileFilter() {
    }

    public RegexFileFilter(String regex) {
        setRegex(regex);
    }

    public void setRegex(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File file) {
        return pattern != null && pattern.matcher(file.getName()).matches();
    }
}
