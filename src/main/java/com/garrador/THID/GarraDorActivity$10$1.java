package com.garrador.THID;

/**
 * Posted to the UI handler so access$6100 (the guide abort) runs on that thread.
 */
final class GarraDorActivity$10$1 implements Runnable {

    final GarraDorActivity$10 listener;

    GarraDorActivity$10$1(GarraDorActivity$10 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        GarraDorActivity.access$6100(this.listener.owner);
    }
}
