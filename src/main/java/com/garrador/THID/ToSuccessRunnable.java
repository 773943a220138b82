package com.garrador.THID;

/**
 * Posted task that runs the owner's toSuccess on the UI handler.
 */
final class ToSuccessRunnable implements Runnable {

    final GuideCompleteListener listener;

    ToSuccessRunnable(GuideCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.toSuccess();
    }
}
