/*
 * Handles a thread's uncaught exceptions by writing each one to the error log through Dbg, which
 * prints nothing unless Dbg.DEBUG is true.
 */
package com.velnenor.smartwear.swr30;

/** Logs uncaught exceptions. */
final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    
    final ExtensionService service;
    
    /** Instantiates the uncaught exception logger. */
    UncaughtExceptionLogger(ExtensionService service) {
        this.service = service;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Only the fixed message and the throwable's stack trace are logged; the thread argument
        // is not included.
        Dbg.e("uncaughtException", e);
    }
    
}
