/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.internal.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+)\\s*([kmgt]?)b?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * "512", "64k", "100m", "2g", "1t" (a "b" may follow the unit) to bytes; null when the text is no size.
     */
    public static Long parseStringAsBytes(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = SIZE.matcher(text);
        if (!m.matches()) {
            return null;
        }
        int shift = "kmgt".indexOf(m.group(2).toLowerCase()) + 1;
        return Long.parseLong(m.group(1)) << (10 * shift);
    }
}
