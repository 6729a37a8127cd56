package com.prilaren.cvc.config2;

import java.util.Comparator;

final public class KeyComparator implements Comparator {
    @Override
    public final int compare(Object obj0, Object obj1) {
        SearchState s0 = (SearchState) obj0;
        SearchState s1 = (SearchState) obj1;
        // Keys that are not a NamePair throw ClassCastException. A null key or null strings throw
        // NullPointerException.
        NamePair p0 = (NamePair) s0.key;
        NamePair p1 = (NamePair) s1.key;
        int r = p0.first.compareTo(p1.first);
        if (r == 0) {
            r = p0.second.compareTo(p1.second);
        }
        return r;
    }
}
