/*
 * Polls the owning receiver's flags on its own thread until the UI is marked ready, then, unless
 * cancelled, moves the commander out of state 25, 50 or 52 by opening the first contact or forcing
 * state 28 or 42.
 */
package com.prilaren.voicecommander;

/**
 * Task to wait until UI is ready.
 * This worker should run in a separated thread.
 */
final class UiWaitTask implements Runnable {
    /** reference to owner, the CommandReceiver */
    final CommandReceiver receiver;

    /**
     * @param owner reference to owner.
     */
    UiWaitTask(final CommandReceiver owner) {
        this.receiver = owner;
    }

    @Override
    public final void run() {
        int retry = 10;

        // retry counts down from 10, giving nine 500 ms sleeps and then 30 ms ones; readiness
        // cannot end the loop until retry drops below 0, so a ready UI still waits 9×500 + 2×30 =
        // 4560 ms, while cancellation ends it at the next check.
        while ((!receiver.uiWaitCancelled) && ((!receiver.uiReady) || (retry >= 0))) {
            long delay = ((--retry) > 0) ? 500 : 30;
            try { Thread.sleep(delay); } catch (InterruptedException ex) {}
        }

        // A cancel raised during the last sleep still skips this step.
        if (!receiver.uiWaitCancelled) {
            switch (receiver.commander.state) {
                case 25:
                    receiver.commander.pickController.open(
                            receiver.commander.candidateList.getContact(0),
                            receiver.commander.candidateList.isMarked(0),
                            false);
                    break;
                case 50:
                    receiver.commander.switchStateForcibly(28);
                    break;
                case 52:
                    receiver.commander.switchStateForcibly(42);
                    break;
                default:
                    break;
            }
        }
    }
}
