/*
 * supportsTest requires every non-empty line to be 4800 plus eight hex digits, and at least one
 * line must have bit 0x80 set in its next byte. canProtocol accepts a single digit 6–9, optionally
 * prefixed by A.
 */
package com.beldeto.auto;

final class EvapGuard {
    private EvapGuard() {}

    static boolean supportsTest(String response) {
        if (response == null) return false;
        boolean matched = false;
        for (String line : response.toUpperCase(java.util.Locale.US).split("[\\r\\n>]")) {
            line = line.replace(" ", "").trim();
            if (line.isEmpty()) continue;
            if (!line.matches("4800[0-9A-F]{8}")) return false;
            int supported = Integer.parseInt(line.substring(4, 6), 16);
            if ((supported & 0x80) != 0) matched = true;
        }
        return matched;
    }

    static boolean canProtocol(String response) {
        return response != null && response.trim().matches("(?s)A?[6789]\\s*>?\\s*");
    }
}
