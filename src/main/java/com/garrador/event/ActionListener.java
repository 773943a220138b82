/*
 * Receiver of ActionEvents; the screen keeps implementations in its actionListeners list.
 */
package com.garrador.event;

public interface ActionListener {
    void onEvent(ActionEvent event);
}
