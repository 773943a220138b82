/*
 * Posted by GuideCompleteListener on the UI handler; when run, it asks the owning activity to send
 * its timeout event.
 */
package com.garrador.THID;

final class CompleteTimeoutRunnable implements Runnable {

    final GuideCompleteListener listener;

    CompleteTimeoutRunnable(GuideCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.sendTimeoutEvent();
    }
}
