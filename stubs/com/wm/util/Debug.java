// Stand-in for the integration server's log (com.wm.util.Debug), which no registry serves: writes
// the level and the message to standard error.
package com.wm.util;

public class Debug
{
    public static void log(int level, String message) {
        System.err.println("[" + level + "] " + message);
    }
}
