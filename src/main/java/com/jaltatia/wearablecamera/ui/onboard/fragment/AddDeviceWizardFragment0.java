/*
 * First screen of the add-device wizard, where the user picks a camera row or a base row. Either
 * choice opens wizard step 1 in the container through OnboardNavigator, and the two calls differ
 * only in their last flag. The root view is inflated once and kept in rootView, so a later
 * onCreateView hands back the same view tree. onViewCreated binds listeners and the title each
 * time the view is attached. One onClick on the fragment serves both rows and the back arrow by
 * switching on the view id.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.onboard.OnboardNavigator;

public class AddDeviceWizardFragment0 extends Fragment implements View.OnClickListener {
    public static final String TAG = AddDeviceWizardFragment0.class.getSimpleName();
    private View rootView;
    private LinearLayout cameraLayout;
    private LinearLayout baseLayout;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Wires both choice rows to this fragment's onClick. It must run after inflation, because the
     * casts and listener calls expect these ids to be present in the view.
     */
    private void bindViews(View v) {
        cameraLayout = (LinearLayout) v.findViewById(R.id.add_device_camera_layout);
        baseLayout = (LinearLayout) v.findViewById(R.id.add_device_base_layout);
        cameraLayout.setOnClickListener(this);
        baseLayout.setOnClickListener(this);
        bindTitle(v, R.string.main_connect_add_new_device);
    }

    private void bindTitle(View v, int title_id) {
        backButton = (ImageView) v.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) v.findViewById(R.id.title);
        titleView.setText(title_id);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.add_device_camera_layout:
                // Camera row passes true as the final argument, and the base row below passes
                // false; nothing else differs between the two paths.
                OnboardNavigator.showWizardStep1(getFragmentManager(), R.id.container, true, true);
                break;
            case R.id.add_device_base_layout:
                OnboardNavigator.showWizardStep1(getFragmentManager(), R.id.container, true, false);
                break;
            case R.id.back:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (animator != null) {
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call. On a later call the cached tree is detached
        // from its old parent first, because a view can have only one parent and adding it again
        // would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting_add_device, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            bindViews(view);
        }
    }

}
