// Stand-in for the SmartWear SWR30 extension library, which no registry serves: the action,
// meta-data, message codes and extras that Control and ExtensionService exchange with the band's
// host app.
package com.velnenor.smartwear.swr30;

public final class SWR30 {
    /** Action the host binds ExtensionService with (see AndroidManifest.xml). */
    public static final String ACTION_BIND = "com.velnenor.smartwear.swr30.action.BIND";
    /** Meta-data of ExtensionService naming the extension's configuration xml. */
    public static final String META_DATA_CONFIG = "com.velnenor.smartwear.swr30.CONFIG";

    /** Host to extension: start the control named by EXTRA_CONTROL_NAME; replyTo is the host. */
    public static final int MSG_START = 1;
    /** Host to extension: stop the control. */
    public static final int MSG_STOP = 2;
    /** Host to extension: the band was tapped, at EXTRA_RELEASE_TIME. */
    public static final int MSG_TAP = 3;
    /** Host to extension: the band's connection status, EXTRA_STATUS and EXTRA_MESSAGE. */
    public static final int MSG_CONNECTION_STATUS = 4;

    /** Extension to host: show the image EXTRA_RESOURCE_ID of EXTRA_PACKAGE_NAME. */
    public static final int MSG_SHOW_IMAGE = 101;
    /** Extension to host: EXTRA_MODE, 0 keeps the control running until requestStop. */
    public static final int MSG_SET_AUTO_STOP_MODE = 102;
    /** Extension to host: dial EXTRA_URI through the band's phone. */
    public static final int MSG_MAKE_CALL = 103;
    /** Extension to host: stop this control. */
    public static final int MSG_REQUEST_STOP = 104;

    /** Every message carries the control's instance id. */
    public static final String EXTRA_INSTANCE_ID = "instance_id";
    public static final String EXTRA_CONTROL_NAME = "control_name";
    public static final String EXTRA_RELEASE_TIME = "release_time";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_RESOURCE_ID = "resource_id";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_URI = "uri";

    private SWR30() {
    }
}
