package com.beldeto.auto;

final class EmissionGuard {
    private EmissionGuard() {}
    /**
     * True only if every non-empty line equals expected. expected must already be uppercase without
     * spaces; null or blank gives false.
     */
    static boolean onlyZero(String response, String expected) {
        if (response == null) return false;
        String[] lines = response.toUpperCase(java.util.Locale.US).split("[\r\n>]");
        boolean matched = false;
        for (String line : lines) {
            line = line.replace(" ", "").trim();
            if (line.isEmpty()) continue;
            if (!expected.equals(line)) return false; matched = true;
        }
        return matched;
    }
}
