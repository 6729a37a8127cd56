/*
 * Sorts SearchState objects by text with the default-locale Collator, placing null states or null
 * text first; two such items compare equal.
 */
package com.prilaren.cvc.config2;

import java.text.Collator;
import java.util.Comparator;

final public class TextComparator implements Comparator {

    /**
     * Created once at class load, so later changes to the default locale don't affect the
     * ordering.
     */
    static Collator collator = Collator.getInstance();

    @Override
    public final int compare(Object first, Object second) {
        SearchState firstState = (SearchState) first;
        SearchState secondState = (SearchState) second;
        int r = 0;
        if (firstState != null && firstState.text != null) {
            if (secondState != null && secondState.text != null) {
                r = collator.compare(firstState.text, secondState.text);
            } else {
                r = 1;
            }
        } else if (secondState != null && secondState.text != null) {
            r = -1;
        }
        return r;
    }
}
