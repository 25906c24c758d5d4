package com.t4l.awt;

/**
 * An object with an inner selection (such as a text selection) that can be saved and put back.
 */
public interface HasSelectionState {

    public Object getSelectionState();

    /**
     * Takes a value that getSelectionState returned; callers treat it as opaque.
     */
    public void setSelectionState(Object state);

}
