/*
 * Posted by GuideReadyListener after the guide state is set to 11; running it calls the owner's
 * restartGuide.
 */
package com.garrador.THID;

final class RestartGuideRunnable implements Runnable {

    final GuideReadyListener listener;

    RestartGuideRunnable(GuideReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.owner.restartGuide();
    }
}
