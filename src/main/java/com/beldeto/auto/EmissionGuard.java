package com.beldeto.auto;

final class EmissionGuard {
    private EmissionGuard() {}
    /**
     * True only if every non-empty line equals request. request must already be uppercase without
     * spaces; null or blank gives false.
     */
    static boolean onlyZero(String response, String request) {
        if (response == null) return false;
        String[] lines = response.toUpperCase(java.util.Locale.US).split("[\r\n>]");
        boolean matched = false;
        for (String line : lines) {
            line = line.replace(" ", "").trim();
            if (line.isEmpty()) continue;
            if (!request.equals(line)) return false; matched = true;
        }
        return matched;
    }
}
