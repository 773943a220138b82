package com.garrador.THID;

final class StartActionRunnable implements Runnable {

    final GuideProgressListener listener;

    StartActionRunnable(GuideProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Reads currentIndex when run; the progress listener has already advanced it to the next
        // action.
        this.listener.owner.startAction(this.listener.owner.currentIndex);
    }
}
