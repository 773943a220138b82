/*
 * Posted by GuideProgressListener on the UI handler; when run, it asks the owning activity to send
 * its timeout event.
 */
package com.garrador.THID;

final class ProgressTimeoutRunnable implements Runnable {

    final GuideProgressListener listener;

    ProgressTimeoutRunnable(GuideProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.sendTimeoutEvent();
    }
}
