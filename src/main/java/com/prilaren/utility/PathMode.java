package com.prilaren.utility;

/**
 * How FileListView names its entries: ABSOLUTE by the file's path, RELATIVE by the name within
 * the current folder.
 */
enum PathMode
{
    ABSOLUTE, RELATIVE
}
