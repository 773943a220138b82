/*
 * Moves the guide view's abort callback onto the UI handler through GuideAbortRunnable, and does
 * nothing once the owner is released or when it has no uiHandler.
 */
package com.garrador.THID;

import com.garrador.view.GuideView;

final class GuideAbortListener implements GuideView.OnAbortListener {

    final GarraDorActivity owner;

    GuideAbortListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onEvent() {
        if (this.owner.released || this.owner.uiHandler == null) {
            return;
        }
        this.owner.uiHandler.post(new GuideAbortRunnable(this));
    }
}
