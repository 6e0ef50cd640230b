/*
 * Creates an empty ArrayList whose element type is inferred at the call site.
 */
package com.aldevia.util;

import java.util.ArrayList;

public class Lists {
    public static <E> ArrayList<E> newArrayList(){
        return new ArrayList<E>();
    }
}
