package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Converts a file filter pattern, matched against a whole '/'-separated
 * relative path, to a regular expression: <code>**</code> matches any run of
 * directories (<code>**&#47;</code> may match none), <code>*</code> any
 * characters but '/', <code>?</code> one character but '/'; every other
 * character stands for itself.
 */
public final class FileFilterToRegex {
    private FileFilterToRegex() {
    }

    public static Pattern convert(String filter) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (filter.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            }
            else if (filter.startsWith("**", i)) {
                regex.append(".*");
                i++;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                // Each character is quoted on its own, so '.', '$' and the like stand for
                // themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // The pattern has no anchors. Test paths with matches() to keep the whole-path rule, since
        // find() would also accept a match on part of a path.
        return Pattern.compile(regex.toString());
    }
}
