package com.velnenor.smartwear.swr30;

/**
 * Package-private, so only classes in this package can implement it.
 */
interface ConnectionStatusListener {

    /**
     * Passes a status message upon connection state changed.
     * 
     * @param status
     *            - SWR status number
     * @param message
     *            - Status message
     */
    public void onConnectionStatus(final int status, final String message);

}
