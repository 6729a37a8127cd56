/*
 * Serializable record of one file: its path, name, size, timestamp and hash string.
 */
package com.prilaren.cvc.config2;

import java.io.Serializable;

public class FileEntry implements Serializable {
    public long timestamp = 0;
    public String path = null;
    public String name = null;
    public String hash = null;
    public int size = 0;
}
