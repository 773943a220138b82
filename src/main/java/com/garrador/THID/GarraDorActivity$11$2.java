package com.garrador.THID;

final class GarraDorActivity$11$2 implements Runnable {

    final GarraDorActivity$11 listener;

    GarraDorActivity$11$2(GarraDorActivity$11 listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Reads currentIndex when run; the progress listener has already advanced it to the next
        // action.
        this.listener.owner.startAction(this.listener.owner.currentIndex);
    }
}
