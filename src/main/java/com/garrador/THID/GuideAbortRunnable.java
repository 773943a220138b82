package com.garrador.THID;

/**
 * Posted to the UI handler so access$6100 (the guide abort) runs on that thread.
 */
final class GuideAbortRunnable implements Runnable {

    final GuideAbortListener listener;

    GuideAbortRunnable(GuideAbortListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        GarraDorActivity.access$6100(this.listener.owner);
    }
}
