/*
 * Runs on the owner's UI handler after GuideAbortListener posts it, and calls the activity's
 * static onGuideAbort with that owner.
 */
package com.garrador.THID;

final class GuideAbortRunnable implements Runnable {

    final GuideAbortListener listener;

    GuideAbortRunnable(GuideAbortListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        GarraDorActivity.onGuideAbort(this.listener.owner);
    }
}
