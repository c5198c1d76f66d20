package com.su.wheelview;

/**
 * Implemented by callers to hear when a NewWheelView's current item changes.
 */
public interface NewOnWheelChangedListener {

    /**
     * Callback method to be invoked when current item changed
     *
     * @param wheel    the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);

}
