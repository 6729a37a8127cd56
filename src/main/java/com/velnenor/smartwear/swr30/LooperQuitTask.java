package com.velnenor.smartwear.swr30;

/** Cleans up the incoming handler and then quits its looper safely. */
final class LooperQuitTask implements Runnable {
    
    final ExtensionService service;
    
    LooperQuitTask(ExtensionService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Clean up first. quitSafely still delivers messages already due but drops later-scheduled
        // ones.
        service.mIncomingHandler.cleanUp();
        service.mIncomingHandler.getLooper().quitSafely();
    }
    
}
