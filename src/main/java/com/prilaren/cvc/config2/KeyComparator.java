/*
 * Orders SearchState objects whose key is a NamePair, first by the first string and then by the
 * second, using String.compareTo.
 */
package com.prilaren.cvc.config2;

import java.util.Comparator;

final public class KeyComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        SearchState firstState = (SearchState) first;
        SearchState secondState = (SearchState) second;
        NamePair firstKey = (NamePair) firstState.key;
        NamePair secondKey = (NamePair) secondState.key;
        // A null first or second string, or a key of another type, throws.
        int r = firstKey.first.compareTo(secondKey.first);
        if (r == 0) {
            r = firstKey.second.compareTo(secondKey.second);
        }
        return r;
    }
}
