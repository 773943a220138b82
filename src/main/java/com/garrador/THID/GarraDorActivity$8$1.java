package com.garrador.THID;

/**
 * Posted task that restarts the owner's guide on the UI handler.
 */
final class GarraDorActivity$8$1 implements Runnable {

    final GarraDorActivity$8 listener;

    GarraDorActivity$8$1(GarraDorActivity$8 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.restartGuide();
    }
}
