package com.prilaren.utility;

/**
 * FileListView switches on the ordinal: 0 is ABSOLUTE and 1 is RELATIVE, so reordering the
 * constants changes behaviour.
 */
enum PathMode
{
    ABSOLUTE, RELATIVE
}
