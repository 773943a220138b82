package com.garrador.THID;

import android.view.ViewTreeObserver;

final class ListenerSetupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final GarraDorActivity owner;

    ListenerSetupLayoutListener(GarraDorActivity garraDorActivity) {
        this.owner = garraDorActivity;
    }

    @Override
    public final void onGlobalLayout() {
        this.owner.eventListener = new GarraDorListener(this.owner);
        this.owner.actionListeners.add(this.owner.eventListener);
        // Removed after the first layout so only one GarraDorListener is created and added to
        // actionListeners.
        this.owner.previewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
