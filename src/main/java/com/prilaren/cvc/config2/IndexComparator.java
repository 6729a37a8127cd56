/*
 * Orders SearchState objects by ascending position; comparing rather than subtracting avoids int
 * overflow on extreme values, and other types cause ClassCastException.
 */
package com.prilaren.cvc.config2;

import java.util.Comparator;

final public class IndexComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        SearchState firstState = (SearchState) first;
        SearchState secondState = (SearchState) second;
        return firstState.position < secondState.position ? -1 : firstState.position > secondState.position ? 1 : 0;
    }
}
