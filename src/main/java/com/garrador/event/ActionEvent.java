package com.garrador.event;

/**
 * One step of the liveness screen handed to its ActionListeners: type (6000..6018), the action
 * index, the action order, a text (hint or stage) and a value (progress).
 */
public class ActionEvent {
    public final int type;
    public final int index;
    public final int[] order;
    public final String text;
    public final int value;

    public ActionEvent(int type, int index, int[] order, String text, int value) {
        this.type = type;
        this.index = index;
        this.order = order;
        this.text = text;
        this.value = value;
    }
}
