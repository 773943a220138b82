package com.garrador.THID;

/**
 * Posted task that fires the owner's timeout event on the UI handler.
 */
final class GarraDorActivity$11$1 implements Runnable {

    final GarraDorActivity$11 listener;

    GarraDorActivity$11$1(GarraDorActivity$11 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.sendTimeoutEvent();
    }
}
