/*
 * Serializable pair of strings, first and second, which KeyComparator sorts by.
 */
package com.prilaren.cvc.config2;

import java.io.Serializable;

final public class NamePair implements Serializable {
    public String first = null;
    public String second = null;
}
