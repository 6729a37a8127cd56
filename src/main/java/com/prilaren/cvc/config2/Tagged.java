/*
 * Serializable label paired with an int index that defaults to zero.
 */
package com.prilaren.cvc.config2;

import java.io.Serializable;

final public class Tagged implements Serializable {
    public String label = null;
    public int index = 0;
}
