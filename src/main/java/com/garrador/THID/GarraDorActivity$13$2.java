package com.garrador.THID;

/**
 * Posted task that runs the owner's toSuccess on the UI handler.
 */
final class GarraDorActivity$13$2 implements Runnable {

    final GarraDorActivity$13 listener;

    GarraDorActivity$13$2(GarraDorActivity$13 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.toSuccess();
    }
}
