package com.prilaren.cvc.config2;

import java.util.Comparator;

final public class IndexComparator implements Comparator {
    @Override
    public final int compare(Object obj0, Object obj1) {
        SearchState s0 = (SearchState) obj0;
        SearchState s1 = (SearchState) obj1;
        // Comparing the values instead of subtracting them cannot overflow.
        return s0.position < s1.position ? -1 : s0.position > s1.position ? 1 : 0;
    }
}
