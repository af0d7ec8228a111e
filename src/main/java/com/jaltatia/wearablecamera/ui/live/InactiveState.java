/*
 * A live-view state in which every lifecycle and input callback does nothing. onTouch returns
 * false, so touches are left to other handlers.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

/**
 * State of a paused live view: it ignores every input until the presenter is activated again.
 */
public class InactiveState extends LiveViewState {

    public InactiveState(StateContext ctx) {
        super(ctx);
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onItemSelected(TPModeLayout modeLayout, int index, String s) {
    }

    @Override
    public void onItemChanged(TPModeLayout modeLayout, int index, String s, int i, String s2) {
    }

    @Override
    public void onLongPressStart() {
    }

    @Override
    public void onLongPressRepeat() {
    }

    @Override
    public void onLongPressEnd() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // False means the touch is not consumed, so the event still reaches the view's other
        // handlers.
        return false;
    }

    @Override
    public String toString() {
        // Reports this class's own name. Subclasses override it to report theirs.
        return InactiveState.class.getSimpleName();
    }
}
