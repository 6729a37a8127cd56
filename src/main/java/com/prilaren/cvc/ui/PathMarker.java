/*
 * Holds two static tables of markers, each pairing "/m" and "\m" with a flag that starts false.
 */
package com.prilaren.cvc.ui;

public final class PathMarker {
    protected static final PathMarker[] slashMarkers = {
        new PathMarker("/m"),
        new PathMarker("\\m")
    };
    protected static final PathMarker[] backslashMarkers = {
        new PathMarker("/m"),
        new PathMarker("\\m")
    };
    protected String marker = null;
    /**
     * Shared through the static tables, so a changed flag is seen by every user.
     */
    protected boolean flag = false;
    
    private PathMarker(String s) {
        marker = s;
        flag = false;
    }
}
