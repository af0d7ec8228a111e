package com.jaltatia.wearablecamera.ui.live;

/**
 * State after the device context was released: like a paused view, it ignores every input.
 */
public class StandbyState extends InactiveState {

    public StandbyState(StateContext ctx) {
        super(ctx);
    }

    @Override
    public String toString() {
        return StandbyState.class.getSimpleName();
    }
}
