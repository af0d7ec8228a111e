/*
 * Device-initialisation screen built on SetWifiBaseFragment. It inflates its own layout once, lets
 * the base class bind its views first, and then adds a tip text, a next button and a back arrow
 * with a title. As a SetWifiFragmentView it receives two callbacks. navigateToMain opens
 * MainActivity with a slide-left transition, and handleErrorCode writes the given message into the
 * tip text. The host activity is captured in onAttach and used later to start MainActivity.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.live.MainActivity;

public class InitWifiFragment extends SetWifiBaseFragment implements View.OnClickListener, SetWifiFragmentView {
    public static final String TAG = InitWifiFragment.class.getSimpleName();
    private View rootView;
    private ImageView backButton;
    private TextView titleText;
    private DevConnSensitiveActivity hostActivity;
    private TextView tipText;
    private Button nextButton;

    private void initBackButton(View v, int title_id) {
        backButton = (ImageView) v.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titleText = (TextView) v.findViewById(R.id.title);
        titleText.setText(title_id);
    }

    @Override
    public void navigateToMain() {
        // Relies on onAttach having stored a DevConnSensitiveActivity. The transition is applied
        // right after startActivity, which is where overridePendingTransition takes effect.
        Intent intent = new Intent(hostActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "normal");
        intent.putExtras(bundle);
        hostActivity.startActivity(intent);
        hostActivity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    @Override
    public void handleErrorCode(int errMsgId) {
        // errMsgId is used as a string resource id, and the tip area doubles as the error display.
        tipText.setText(errMsgId);
    }

    @Override
    protected void initViews(View view) {
        // The base class binds its views first; this class then adds its own.
        super.initViews(view);
        tipText = (TextView) view.findViewById(R.id.init_device_tip_tv);
        nextButton = (Button) view.findViewById(R.id.main_next);
        nextButton.setOnClickListener(this);
        initBackButton(view, R.string.init_device);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity is of another type, the exception is only printed and hostActivity
            // stays null.
            hostActivity = (DevConnSensitiveActivity) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // needConfirm is inherited from the base class and is set to false on every attach.
        needConfirm = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens once. On reuse the cached tree is detached from its previous parent,
        // because a view cannot have two parents.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_init_wifi, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            initViews(view);
        }
    }

}
