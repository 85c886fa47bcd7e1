/*
 * An immutable splitter configured by chaining: of() sets the separator, and trim() and
 * skipEmpty() each copy the settings with one flag turned on. split applies the flags to each
 * part, trimming first and then dropping empties.
 */
package com.melravo.sdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits on a literal separator; trim() trims each part and skipEmpty() drops empty parts. Each
 * option returns a new splitter.
 */
public class StringSplitter {
    private final String separator;
    private final boolean trim;
    private final boolean skipEmpty;

    private StringSplitter(String separator, boolean trim, boolean skipEmpty) {
        this.separator = separator;
        this.trim = trim;
        this.skipEmpty = skipEmpty;
    }

    public static StringSplitter of(String separator) {
        return new StringSplitter(separator, false, false);
    }

    public StringSplitter trim() {
        return new StringSplitter(separator, true, skipEmpty);
    }

    public StringSplitter skipEmpty() {
        return new StringSplitter(separator, trim, true);
    }

    public List<String> split(String text) {
        List<String> result = new ArrayList<>();
        // Pattern.quote makes characters such as '.' or '|' match literally, and limit -1 keeps
        // trailing empty parts so that skipEmpty decides about them. For example, " a, ,b," split
        // on "," gives " a", " ", "b" and "". With trim and skipEmpty set, the result is [a, b].
        for (String part : text.split(Pattern.quote(separator), -1)) {
            if (trim) part = part.trim();
            if (skipEmpty && part.isEmpty()) continue;
            result.add(part);
        }
        return result;
    }
}
