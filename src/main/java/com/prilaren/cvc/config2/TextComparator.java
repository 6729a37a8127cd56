package com.prilaren.cvc.config2;

import java.text.Collator;
import java.util.Comparator;

final public class TextComparator implements Comparator {

    /**
     * Uses the default locale's collator, fixed when the class loads.
     */
    static Collator collator = Collator.getInstance();

    @Override
    public final int compare(Object obj0, Object obj1) {
        SearchState s0 = (SearchState) obj0;
        SearchState s1 = (SearchState) obj1;
        // A null state or null text sorts before any text. Two such entries compare equal.
        int r = 0;
        if (s0 != null && s0.text != null) {
            if (s1 != null && s1.text != null) {
                r = collator.compare(s0.text, s1.text);
            } else {
                r = 1;
            }
        } else if (s1 != null && s1.text != null) {
            r = -1;
        }
        return r;
    }
}
