package com.aldevia.util;

import java.util.HashMap;

/**
 * Lets the key and value types be inferred at the call site. Each call returns a new empty map.
 */
public class Maps {
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
