/*
 * Serializable item state whose position, key and text fields the package's comparators sort by.
 */
package com.prilaren.cvc.config2;

import java.io.Serializable;

final public class SearchState implements Serializable {
    public int offset = 0;
    public int position = 0;
    /**
     * 1048576 is 1024 × 1024.
     */
    public int bufferSize = 1048576;
    public String text = null;
    public boolean enabled = false;
    public boolean hidden = false;
    public boolean readOnly = false;
    public boolean selected = false;
    public Serializable key = null;
    public int[] indices = null;
    public byte[] data = null;
    /**
     * Transient, so it is not serialized and reads back as false.
     */
    public transient boolean removed = false;
}
