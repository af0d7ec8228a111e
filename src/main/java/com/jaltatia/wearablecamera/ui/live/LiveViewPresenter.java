/*
 * Presenter for the live view that holds one current LiveViewState and forwards every click,
 * touch, long-press and mode-list callback to it. attach builds the first state, a PreviewState,
 * which configures the screen while it is being constructed. setActive(true) moves to a
 * LoadingState, whose completion moves on to LiveViewPresenter2; deactivate moves to InactiveState
 * and switchToPreviewState moves to StandbyState. Each new state is built from the current state's
 * StateContext, so all of them share one context object. attach must run first, since state and
 * viewHolder are null until then.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.ui.view.LongPressButton;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

public class LiveViewPresenter implements View.OnClickListener, View.OnTouchListener, LongPressButton.LongPressListener, TPModeLayout.OnItemChangedListener {
    private LiveViewState state;
    private LiveViewState.StateContext viewHolder;

    /**
     * Shows the divider view when a FlagEvent carries true, and removes it from the layout
     * otherwise.
     */
    private Object visibilityListener = new Object() {
        public void onEventMainThread(DeviceEvents.FlagEvent event) {
            viewHolder.liveView.getDividerView().setVisibility(event.flag ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Switches the album thumbnail to the red-dot selector when the event's status is above zero.
     */
    private Object albumBadgeListener = new Object() {
        public void onEventMainThread(DeviceEvents.StatusEvent event) {
            viewHolder.liveView.getThumbnailView().setImageResource(event.status > 0 ? R.drawable.selector_liveview_album_btn_reddot : R.drawable.selector_liveview_album_btn);
        }
    };

    public void onDetach() {

    }

    public void attach(Context context, Session session, Bundle savedInstanceState, LiveViewCallback view) {
        state = new PreviewState(context, view, session);
        viewHolder = state.getStateContext();
    }

    @Override
    public void onItemSelected(TPModeLayout tpModeLayout, int index, String id) {
        state.onItemSelected(tpModeLayout, index, id);
    }

    @Override
    public void onItemChanged(TPModeLayout tpModeLayout, int index, String id, int i3, String s2) {
        state.onItemChanged(tpModeLayout, index, id, i3, s2);
    }

    /**
     * Only true has an effect here; leaving the active phase goes through deactivate. The two
     * listener objects are handed to dispatchEvent here and to postBackground in deactivate.
     */
    public void setActive(boolean active) {
        if (active) {
            LoadingState loadingState = new LoadingState(state.getStateContext());
            loadingState.setLoadedListener(new LoadingState.LoadedListener() {
                @Override
                public void onLoaded() {
                    // transitionTo runs onExit on whichever state is current when this fires and
                    // onEnter on the new one, and its result must be stored back into state.
                    state = state.transitionTo(new LiveViewPresenter2(state.getStateContext()));
                }
            });
            state = state.transitionTo(loadingState);
            viewHolder.session.dispatchEvent(visibilityListener);
            WearableCameraApplication.getInstance().getSecondaryDevContext().dispatchEvent(albumBadgeListener);
        }
    }

    public void deactivate() {
        state = state.transitionTo(new InactiveState(state.getStateContext()));
        viewHolder.session.postBackground(visibilityListener);
        WearableCameraApplication.getInstance().getSecondaryDevContext().postBackground(albumBadgeListener);
    }

    public void onReady() {

    }

    public void switchToPreviewState() {
        state = state.transitionTo(new StandbyState(state.getStateContext()));
    }

    public void pauseState() {
        state.onPause();
    }

    @Override
    public void onLongPressStart() {
        state.onLongPressStart();
    }

    @Override
    public void onLongPressRepeat() {
        state.onLongPressRepeat();
    }

    @Override
    public void onLongPressEnd() {
        state.onLongPressEnd();
    }

    public void releaseState() {
        state.onStop();
    }

    @Override
    public void onClick(View v) {
        state.onClick(v);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return state.onTouch(v, event);
    }
}
