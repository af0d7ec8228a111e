/*
 * Scans for nearby Wi-Fi networks, lists them, and connects to the one the user taps. Each scan
 * and connect goes through DeviceManager, and the result comes back as a
 * DeviceEventBus.OperationEvent delivered on the main thread. onResume registers for events and
 * posts scanRunnable, and every finished scan posts it again after 5 seconds, so scanning repeats
 * until onPause cancels it. A tap first tries to connect without a password; ERROR_AUTH then opens
 * the password dialog, and a further ERROR_AUTH after a submitted password shows the auth-failed
 * dialog. On success with an accepted device type, the session becomes the app's device context
 * and the fragment navigates home.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.device.DeviceEventBus;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.device.DevRequest;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.onboard.OnboardNavigator;
import com.jaltatia.wearablecamera.ui.onboard.view.NearbyDevicePwdDialog;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class ScanDeviceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = ScanDeviceFragment.class.getSimpleName();

	protected AlertDialog authDialog;

	private ListView cameraListView;

	private ProgressBar scanProgressBar;

	private ScanResult selectedResult;

	private ScanResultAdapter adapter;

	private NearbyDevicePwdDialog passwordDialog;

	private List<ScanResult> scanResults;

	private ProgressDialog loadingDialog;

	/**
	 * SSID prefixes whose networks sort ahead of the others. onCreate fills it with one string
	 * resource.
	 */
	private List<String> ssidMatchers;

	/**
	 * Device types this screen may connect to, read from the "key_to_connect_type" argument. It is
	 * set only when the arguments carry that key.
	 */
	private EnumSet<DevInfo.DevType> connectTypes;

	/**
	 * Id of the latest scan request, so onPause can cancel it.
	 */
	private Long scanTaskId;

	private ImageView backButton;
	private TextView titleView;

	/**
	 * Tells a first ERROR_AUTH (no password tried yet) apart from one that follows a submitted
	 * password. Each list tap resets it to false.
	 */
	private boolean passwordSubmitted = false;

	private View rootView;

	/**
	 * Id of the current connect request. Connect events with any other id are logged and dropped.
	 */
	private Long connectTaskId;

	private final Handler handler = new Handler();

	private final Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.debug(TAG, "scan runnable run");
			// A showing loading dialog means a connect is in progress, so the scan waits another 5
			// seconds. Removing the callback first keeps only one pending post.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				// while connecting, postpone scan
				handler.removeCallbacks(scanRunnable);
				handler.postDelayed(scanRunnable, 5000);
				return;
			}

			setScanningProgress(true);
			scanTaskId = DeviceManager.getInstance().startScan();
		}
	};

	private void initViews(View rootView) {
		scanProgressBar = (ProgressBar) rootView.findViewById(R.id.scan_pb);
		cameraListView = (ListView) rootView.findViewById(R.id.scan_camera_list);
		cameraListView.setOnItemClickListener(this);
		initTitleBar(rootView, R.string.main_connect_add_new_device);
	}

	private  void initTitleBar(View rootView, int titleResId) {
		backButton = (ImageView) rootView.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(titleResId);
	}

	private void handleConnectEvent(DevRequest request) {

		if (request.getRequestId() != connectTaskId) {
			Logger.warn(TAG, "local onboard id " + connectTaskId + ",remote id " + request.getRequestId());
			return;
		}

		// Events whose status is not FINISHED carry no outcome yet and are ignored.
		if (request.getStatus() != DevRequest.Status.FINISHED) {
			return;
		}

		dismissConnectingDialog();

		if (request.resultCode == DevRequest.ResultCode.SUCCESS) {
			Session session = (Session) request.getResult();
			DevInfo devInfo = session.getConfig();

			// The device answered but is not one of the requested types, so its session is
			// destroyed and the failure toast is shown.
			if (!connectTypes.contains(devInfo.type)) {
				session.destroy();
				showConnectFailedToast();
				return;
			}

			// For an accepted type, the DeviceManager instance is destroyed and the session is
			// stored as the user's device context before moving to home.
			DeviceManager.getInstance().destroy();
			WearableCameraApplication.getInstance().getUserContext().setDevContext(session);

			OnboardNavigator.navigateToHome(this);
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_LOAD) {
			ToastHelper.showResId(R.string.main_loading_data_fail);
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_NOT_WEARABLE_DEVICE) {
			showConnectFailedToast();
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_NO_DEVICE) {
			ToastHelper.showResId(R.string.main_connect_timeout);
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_AUTH) {
			// Only the first auth failure asks for a password. A failure after a submitted
			// password offers a retry through the auth dialog.
			if (passwordSubmitted) {
				showAuthFailedDialog();
			} else {
				showPasswordDialog(getActivity(), selectedResult.SSID);
			}
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_SET_CLOCK) {
			ToastHelper.showResId(R.string.main_loading_clock_fail);
		} else if (request.resultCode == DevRequest.ResultCode.ERROR_PLAYBACKING) {
			ToastHelper.showResId(R.string.main_loading_playbacking);
		}
	}

	private void handleScanResults(List<ScanResult> newScanResults) {
		Logger.debug(TAG, "handleScanResultAvailable");

		if (newScanResults == null) {
			Logger.error(TAG, "new scan result pointer is null");
			return;
		}

		setScanningProgress(false);

		// The list is cleared and refilled in place, not replaced, because the adapter holds this
		// same list object.
		scanResults.clear();

		Logger.debug(TAG, "new scan result count = " + newScanResults.size());
		// Sorts the caller's list in place, with matching prefixes first, then stronger signal,
		// then name.
		Collections.sort(newScanResults, signalComparator);


		Logger.debug(TAG, newScanResults.toString());
		scanResults.addAll(newScanResults);

		adapter.notifyDataSetChanged();
	}

	private void showConnectingDialog() {
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}

		if (authDialog != null) {
			authDialog.dismiss();
		}

		// Created once and reused. scanRunnable checks whether it is showing to decide whether to
		// postpone a scan.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(getActivity());
		}

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	private void dismissConnectingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void showConnectFailedToast() {
		// Picks the charger message when the smart charger type is allowed, and the camera message
		// otherwise.
		int resId = connectTypes.contains(DevInfo.DevType.DEV_TYPE_SMART_CHARGER) ?
				R.string.not_connect_smart_charger : R.string.not_connect_camera;
		ToastHelper.showResId(resId);
	}

	protected void showAuthFailedDialog() {
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		if (authDialog != null) {
			authDialog.dismiss();
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		// Built only once and reused later, so its message and button listeners are set just on
		// first use.
		if (authDialog == null) {
			authDialog = new AlertDialog(getActivity());
			authDialog.setCancelable(true);

			authDialog.setMessage(R.string.main_authentication_fail);

			authDialog.getNegativeButton().setText(R.string.cancel);
			authDialog.setNegativeButtonListener(new AlertDialog.OnButtonClickListener() {
				@Override
				public void onButtonClick(AlertDialog alertDialog, View view) {
					alertDialog.dismiss();
				}
			});

			authDialog.setPositiveButtonText(R.string.input_pwd_again);
			authDialog.setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
				@Override
				public void onButtonClick(AlertDialog alertDialog, View view) {
					// Retry reopens the password prompt for the network last tapped.
					showPasswordDialog(getActivity(), selectedResult.SSID);
				}
			});
		}

		if (!authDialog.isShowing()) {
			authDialog.show();
		}
	}

	void showPasswordDialog(Activity activity, String SSID) {
		// The password dialog is rebuilt on every call so it shows the current SSID.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}

		if (authDialog != null) {
			authDialog.dismiss();
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		passwordDialog = new NearbyDevicePwdDialog(activity,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Guard in case no network has been selected yet.
						if (selectedResult == null) {
							return;
						}

						// Marks that a password was tried, so another ERROR_AUTH leads to the
						// auth-failed dialog instead of a new prompt.
						passwordSubmitted = true;
						String password = passwordDialog.getPasswordInput().getText().toString().trim();
						connectTaskId = DeviceManager.getInstance().connect(
								selectedResult.SSID, password);
						showConnectingDialog();

					}
				}, SSID);

		passwordDialog.show();
	}

	public void setScanningProgress(boolean visible) {
		Logger.debug(TAG, "setScanningProgressBar");
		if (visible) {
			scanProgressBar.setVisibility(View.VISIBLE);
		} else {
			scanProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Case-sensitive prefix match against ssidMatchers. It returns false when the list is null or
	 * no prefix fits.
	 */
	boolean isSsidMatched(ScanResult result) {
		if (ssidMatchers == null) {
			return false;
		}

		for (String matcher : ssidMatchers) {
			if (result.SSID.startsWith(matcher)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onViewCreated, so cameraListView already exists when the adapter is attached
		// below.
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("key_to_connect_type")) {
				connectTypes = (EnumSet<DevInfo.DevType>) args.getSerializable(
						"key_to_connect_type");
				Logger.debug(TAG, "mToConnectType=" + connectTypes);
			}
		}

		scanResults = new ArrayList<>();
		adapter = new ScanResultAdapter(getActivity(), scanResults);
		cameraListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				getActivity().onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ssidMatchers = new ArrayList<>();
		ssidMatchers.add(getString(R.string.app_ssid_matcher_cardv));
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
		if (animator == null) {
			animator =  super.onCreateAnimator(transit, enter, nextAnim);
		}
		return animator;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView");
		// The inflated view is kept across view recreation. A reused view is removed from its old
		// parent first, because a view can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_scan_device, container, false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops every pending post, including a queued scanRunnable.
		handler.removeCallbacksAndMessages(null);

		setScanningProgress(false);
		dismissConnectingDialog();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.debug(TAG, "onDestroyView");
	}

	public void onEventMainThread(DeviceEventBus.OperationEvent event) {
		DevRequest request = event.request;

		switch (request.type) {
			case 0: // scan
				// Rescheduling depends only on the FINISHED status, so a failed scan also triggers
				// the next scan 5 seconds later.
				if (request.getStatus() == DevRequest.Status.FINISHED) {
					handler.removeCallbacks(scanRunnable);
					handler.postDelayed(scanRunnable, 5000);
				}

				if (request.resultCode == DevRequest.ResultCode.SUCCESS) {
					handleScanResults((List<ScanResult>) request.getResult());
				}
				break;
			case 1: // connect
				handleConnectEvent(request);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Releases any current device context and clears the password flag. It then shows the
		// loading dialog before starting a password-less connect to the tapped network.
		WearableCameraApplication.getInstance().releaseDevContext();
		passwordSubmitted = false;
		selectedResult = scanResults.get(position);
		showConnectingDialog();
		connectTaskId = DeviceManager.getInstance().connect(selectedResult.SSID);
	}

	@Override
	public void onPause() {
		// Unregistering stops scan and connect events while paused. Cancelling the scan and
		// removing scanRunnable stops the 5-second loop until onResume posts it again.
		EventBus.getDefault().unregister(this);

		DeviceManager.getInstance().cancel(scanTaskId);
		handler.removeCallbacks(scanRunnable);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);
		handler.post(scanRunnable);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view != null) {
			initViews(view);
		}
	}

	// matching SSIDs first, then by signal strength, then by name
	Comparator<ScanResult> signalComparator = new Comparator<ScanResult>() {
		// Networks whose SSID matches a prefix come before those that do not. Otherwise the
		// arguments to compareSignalLevel are swapped so the stronger network comes first, and
		// ties fall back to a case-insensitive SSID comparison. Example: lhs level -50 and rhs
		// level -70, neither matched, gives compareSignalLevel(-70, -50) < 0, so lhs sorts first.
		public int compareScanResults(ScanResult lhs, ScanResult rhs) {
			int ret;
			if (isSsidMatched(lhs) && !isSsidMatched(rhs)) {
				ret = -1;
			} else if (!isSsidMatched(lhs) && isSsidMatched(rhs)) {
				ret = 1;
			} else {
				ret = WifiManager.compareSignalLevel(rhs.level, lhs.level);
				if (ret == 0) {
					ret = lhs.SSID.compareToIgnoreCase(rhs.SSID);
				}
			}
			return ret;
		}

		@Override
		public int compare(ScanResult lhs, ScanResult rhs) {
			return compareScanResults(lhs, rhs);
		}
	};

	/**
	 * Shows one SSID per row from the list it was given. It reads that list by reference, so
	 * changes become visible after notifyDataSetChanged.
	 */
	public static class ScanResultAdapter extends BaseAdapter {

		private Context context;

		private List<ScanResult> scanResults;

		public ScanResultAdapter(Context context, List<ScanResult> scanResults) {
			this.context = context;
			this.scanResults = scanResults;
		}

		@Override
		public int getCount() {
			return scanResults.size();
		}

		@Override
		public Object getItem(int position) {
			return scanResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, since scan results carry no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered. A recycled row reuses
			// the holder stored in its tag, which saves repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_main_list_content,
						parent, false);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_list_content);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ScanResult scanResult = (ScanResult) getItem(position);
			viewHolder.nameView.setText(scanResult.SSID);

			return convertView;
		}

		static class ViewHolder {
			TextView nameView;
		}
	}
	
}
