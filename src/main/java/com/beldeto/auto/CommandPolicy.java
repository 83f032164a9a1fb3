/*
 * Maps a command to its reply timeout in milliseconds.
 */
package com.beldeto.auto;

final class CommandPolicy {
    static long timeoutMillis(String command) {
        return "0100".equals(command) || "22F400".equals(command) ? 35000 : "ATZ".equals(command) ? 10000 : 7000;
    }
}
