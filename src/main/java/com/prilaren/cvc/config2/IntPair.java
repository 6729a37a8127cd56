/*
 * Serializable pair of int bounds, low and high, both defaulting to zero.
 */
package com.prilaren.cvc.config2;

import java.io.Serializable;

final public class IntPair implements Serializable {
    public int low = 0;
    public int high = 0;
}
