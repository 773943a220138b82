package com.garrador.THID;

/**
 * Posted task that fires the owner's timeout event on the UI handler.
 */
final class GarraDorActivity$13$1 implements Runnable {

    final GarraDorActivity$13 listener;

    GarraDorActivity$13$1(GarraDorActivity$13 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.sendTimeoutEvent();
    }
}
