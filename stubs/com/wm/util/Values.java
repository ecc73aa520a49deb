// Stand-in for the integration server's record of named values (com.wm.util.Values), which no
// registry serves: only the members that this program calls. Keys keep the order in which they were
// set, and a key may hold null.
package com.wm.util;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<String, Object>
{
    public void setValue(String key, Object value) {
        put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
