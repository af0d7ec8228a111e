/*
 * Lets the user pick one value for a single device setting and pushes the choice to the device.
 * onCreate runs initData, which reads the setting type and title from the arguments and fetches
 * the matching DevSetting from the host activity's profile. It then uses either the supplied
 * option list or one built from the device's own options. The inner adapter renders that list and
 * marks the entry whose index equals currentValue. A tap calls setOption with this fragment as the
 * callback, and onResult closes the page on success.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.core.device.SettingOptions;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.settings.camera.SettingsDisplayBean;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import java.util.ArrayList;

/**
 * The host activity must be a CameraSettingActivity that also implements SettingUiCallback,
 * because both casts happen without checks.
 */
public class SettingChooseFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SettingCallback {
    private String settingType = "";

    private String settingTitle = "";

    /**
     * Index of the option the device reports as active; -1 means none, so no row matches and no
     * tick is shown.
     */
    private int currentValue = -1;

    /**
     * Rows in display order; a bean's index is the value sent to the device and need not equal its
     * list position.
     */
    private ArrayList<SettingsDisplayBean> options;

    private DevSetting settingEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs here rather than in onCreateView, so the activity must already be attached and its
        // device context ready when the fragment is created.
        initData();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        // Falls back to the framework animator when FragmentAnimator has none for this transition.
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled; any other id does nothing.
        switch (v.getId()) {
            case R.id.nvg_back_img:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_setting_choose,
                container, false);

        ListView listView = (ListView) root.findViewById(R.id.lv_choose_setting);
        listView.setAdapter(new ChooseAdapter());
        listView.setOnItemClickListener(this);

        return root;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        settingEntry = null;
        // Reset here; only onCreate fills these values again.
        currentValue = -1;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final SettingsDisplayBean bean = options.get(position);
        // Tapping the current value sends nothing, so the device gets no redundant request.
        if (bean.index != currentValue) {
            // Some options ask for confirmation first, and the request goes out only after the
            // positive button is pressed; cancelling changes nothing.
            if (bean.showSelectConfirmDialog) {
                AlertDialog dialog = new AlertDialog(getActivity(), 0, 1);
                dialog.setMessage(bean.selectConfirmDialogMsg);
                dialog.setCancelable(false);
                dialog.setNegativeButtonText(R.string.cancel);
                dialog.setPositiveButtonText(R.string.confirm).setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(AlertDialog dialog, View v) {
                        showProgress();
                        settingEntry.setOption(bean.index, SettingChooseFragment.this);
                    }
                });
                dialog.show();
            } else {
                showProgress();
                settingEntry.setOption(bean.index, SettingChooseFragment.this);
            }
        }
    }

    @Override
    public void onResult(String tag, int resultCode, Object data) {
        // The progress indicator is hidden before branching, so it is cleared on both success and
        // failure.
        hideProgress();
        if (resultCode == 0) {
            getActivity().onBackPressed();
        } else {
            showMessage(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar belongs to the shared activity, so each page sets it again whenever it
        // becomes visible.
        setupTitleBar();
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            settingType = bundle.getString("type", "");
            settingTitle = bundle.getString("title", "");
        }
        // Unknown or missing type falls back to "", and the profile lookup is made with that key
        // as given.
        settingEntry = ((CameraSettingActivity) getActivity()).getDevContext()
                .getSystemModule().getProfile().getOption(settingType);
        SettingOptions options = settingEntry.getOptions();
        currentValue = settingEntry.getIndex();

        // An "options" argument lets the caller show a subset or custom labels; it must be an
        // ArrayList of SettingsDisplayBean.
        if (bundle != null && bundle.containsKey("options")) {
            this.options = (ArrayList<SettingsDisplayBean>) bundle.getSerializable("options");
        } else {
            /**
             * 如果没有指定选项, 默认从设备的设置选项提供类中获取所有设置选项
             */
            int size = options.size();
            this.options = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Each generated bean uses its loop position as its index, so row i maps to device
                // option i and its label is that option's value as text.
                SettingsDisplayBean bean = new SettingsDisplayBean(i, options.getValue(i, ""));
                bean.displayOptionText = String.valueOf(options.getValue(i, ""));
                this.options.add(bean);
            }
        }
    }

    private void showMessage(String message) {
        ((SettingUiCallback) getActivity()).showMessage(message);
    }

    private void setupTitleBar() {
        ((CameraSettingActivity) getActivity()).setBackVisible(true);
        ((CameraSettingActivity) getActivity()).setTitleText(settingTitle);
        ((CameraSettingActivity) getActivity()).setFinVisible(false);
    }

    private void showProgress() {
        ((SettingUiCallback) getActivity()).showProgress();
    }

    private void hideProgress() {
        ((SettingUiCallback) getActivity()).hideProgress();
    }

    /**
     * Converts density-independent pixels using the display density and truncates, e.g. 3 dp at
     * density 1.5 gives 4.5, which becomes 4.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public class ChooseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not option indexes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the text and the tick visibility are both set on every
            // call.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.item_fragment_choose, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.setting_item_choose_tv);
            View selected = convertView.findViewById(R.id.setting_item_choose_img);
            String text = options.get(position).displayOptionText;
            textView.setText(text);
            // INVISIBLE rather than GONE keeps the tick's space, so rows stay aligned whether or
            // not they are selected.
            selected.setVisibility(currentValue == options.get(position).index
                    ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
