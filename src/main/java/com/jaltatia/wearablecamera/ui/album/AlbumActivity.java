/*
 * Album screen that shows media through the device context's storage module, switching between a
 * picture grid tab and a category tab in one fragment container. Grid fragments call back here for
 * edit mode, selection count and lock state. Bottom-bar taps become ListDialog option lists for
 * download or delete, and the chosen row goes to the visible grid fragment. The download store's
 * sort key decides whether a tap rebuilds a grid or leaves the visible one. Setup runs in
 * onDelegateReady; onDelegateDestroyed resumes the system module and clears caches.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.media.LocalDataService;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.ListDialog;
import com.jaltatia.wearablecamera.ui.view.ListDialog.ListDialogItem;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import java.util.ArrayList;

public class AlbumActivity extends DevConnSensitiveActivity implements View.OnClickListener{
	static final String TAG3 = AlbumActivity.class.getSimpleName();
	
	/**
	 * context object for album management
	 */
	private MediaRequestManager albumController;
	
	/**
	 * navigator back button
	 */
	private ImageView backButton;

	/**
	 * text view for count of selected items
	 */
	private TextView editSelectedCount;
	private TextView editCancelButton;
	
	private TextView topPicTab;
	private TextView topFileTab;
	/**
	 * Underline below the active tab; it stays hidden until onWindowFocusChanged gives it the
	 * picture tab's width.
	 */
	private View tabIndicator;

	private TextView categoryGridName;// 分类下图片视频界面的标题头
	private ImageView categoryGridBack;// 分类下图片/视频返回按钮
	/**
	 * Set once that width has been copied, so later focus changes leave the indicator alone.
	 */
	private boolean underlineAligned;

	private View topNavigator;
	private View editTopNavigator;
	private View editBottomNavigator;
	private View categoryGridTopNavigator;
	private ImageView downloadButton;
	private ImageView deleteButton;
	private ImageView lockButton;
	
	private ProgressDialog progressDialog;
	private ListDialog optionsDialog;
	
	/**
	 * 1 picture grid, 2 category list, 3 hides both top bars, 4 category grid with its own title
	 * bar; setCurrentTab applies these.
	 */
	private int currentTab;
	private boolean inEditMode;
	/**
	 * Format for a non-zero selected count, loaded in initViews.
	 */
	private String selectedFormat;

	/**
	 * Each tag marks one kind of fragment in the container; the find helpers rely on them to tell
	 * which one is shown.
	 */
	private final String CATEGORY_TAG = "categroy";
	private final String CG_TAG = "CG";
	private final String GRID_TAG="grid";

	/**
	 * Taken at construction and used only by the find helpers; the show methods fetch their own
	 * manager.
	 */
	private FragmentManager fragmentManager = getFragmentManager();


	public AlbumActivity() {
		inEditMode = false;
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.albums_navigation_item_back);
		/* edit navigator */
		downloadButton = (ImageView) findViewById(R.id.edit_btn_download);
		deleteButton = (ImageView) findViewById(R.id.edit_btn_delete);
		lockButton = (ImageView) findViewById(R.id.edit_btn_lock);
		// The lock button starts enabled with the locked icon; its tag holds the drawable id that
		// toggleLock and refreshLockButton read back.
		setLockState(true);
		editCancelButton = (TextView) findViewById(R.id.edit_cancel);
		editSelectedCount = (TextView) findViewById(R.id.edit_selected);
		selectedFormat = getResources().getString(R.string.file_management_selected);
		
		topPicTab = (TextView) findViewById(R.id.top_pic);
		topFileTab = (TextView) findViewById(R.id.top_file);

		categoryGridName = (TextView) findViewById(R.id.category_grid_name);
		categoryGridName.setOnClickListener(this);
		categoryGridBack = (ImageView) findViewById(R.id.category_grid_back);

		topNavigator = (RelativeLayout) findViewById(R.id.top_navigator);
		editTopNavigator = (RelativeLayout) findViewById(R.id.edit_top_navigator);
		editBottomNavigator = (LinearLayout) findViewById(R.id.edit_bottom_navigator);
		categoryGridTopNavigator = (RelativeLayout) findViewById(R.id.category_grid_top_navigator);
		
		tabIndicator = (View) findViewById(R.id.albums_navigation_item_border);
		tabIndicator.setVisibility(View.GONE);
		
		
		/*
		 * set listeners
		 */
		editCancelButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		lockButton.setOnClickListener(this);

		topPicTab.setOnClickListener(this);
		topFileTab.setOnClickListener(this);
		categoryGridBack.setOnClickListener(this);

		// With an active session, the download and lock buttons are hidden and the secondary
		// context's local store is released.
		if (isSessionActive()) {
			downloadButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.GONE);
			((LocalDataService) WearableCameraApplication.getInstance().getSecondaryDevContext().getStorageModule()).release();
		}


	}


	/**
	 * Replaces the container only when the category fragment is absent or hidden, so tapping the
	 * tab again does nothing. The indicator slides from the picture tab by the distance between
	 * the two tabs' left edges.
	 */
	private void showCategoryFragment() {
		if(findCategoryFragment()== null || !findCategoryFragment().isVisible()) {
			FragmentManager fragmentManager = getFragmentManager();
			AlbumCategoryFragment fragment = new AlbumCategoryFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.album_fragment_container, fragment, CATEGORY_TAG);
			transaction.commit();
			setCurrentTab(2);
			TranslateAnimation animation = new TranslateAnimation(0, topFileTab.getLeft() - topPicTab.getLeft(), 0, 0);
			// Keeps the indicator at its end position after the animation ends.
			animation.setFillAfter(true);
			animation.setDuration(200);
			tabIndicator.startAnimation(animation);
		}
	}

	/**
	 * A tag equal to the locked icon passes true, any other tag false. Example: tag
	 * btn_album_lock_black calls setLockState(true) on the grid.
	 */
	private void toggleLock() {
		getGridFragment().setLockState((Integer)lockButton.getTag() == R.drawable.btn_album_lock_black);
	}

	/**
	 * Also clears the field, so later isShowing checks see no dialog.
	 */
	private void dismissOptionsDialog() {
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
		optionsDialog = null;
	}

	private Fragment findGridFragment(){
		return fragmentManager.findFragmentByTag(GRID_TAG);
	}

	private Fragment findCgFragment(){
		return fragmentManager.findFragmentByTag(CG_TAG);
	}

	private Fragment findCategoryFragment(){
		return fragmentManager.findFragmentByTag(CATEGORY_TAG);
	}

	/**
	 * Prefers the grid opened from a category (CG tag) over the top picture grid; returns null
	 * when neither is visible.
	 */
	private AlbumGridFragment getGridFragment() {
		return findCgFragment() != null && findCgFragment().isVisible() ? ((AlbumGridFragment)findCgFragment()) : (findGridFragment() != null && findGridFragment().isVisible() ? ((AlbumGridFragment)findGridFragment()) : null);
	}

	/**
	 * Does nothing with no selection; otherwise it replaces any open options dialog with a fresh
	 * one.
	 */
	private void showDownloadOptions(View v) {
		if (getGridFragment().getSelectedCount() == 0) {
			Logger.e(TAG3, "No item to download");
			return;
		}
		dismissOptionsDialog();
		
		// item types: 0 title, 2 normal option; the extra is the download mode
		final ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		String title = "";
		String format = "";
		// Two quality rows appear only when the selected size is above zero and differs from the
		// selected duration. The high row shows the duration value formatted as a file size, with
		// mode 1; the low row shows the size, with mode 0. Example: size equal to duration gives
		// the single start row with mode 1.
		if (getGridFragment().getSelectedSize() != getGridFragment().getSelectedDuration() && getGridFragment().getSelectedSize() > 0) {
			title = getString(R.string.download_video);
			items.add(new ListDialogItem(0, title));
			
			format = getString(R.string.download_high_quality);
			title = String.format(format, Formatter.formatFileSize(this, getGridFragment().getSelectedDuration()));
			items.add(new ListDialogItem(2, title, Integer.valueOf(1)));
			
			format = getString(R.string.download_low_quality);
			title = String.format(format, Formatter.formatFileSize(this, getGridFragment().getSelectedSize()));
			items.add(new ListDialogItem(2, title, Integer.valueOf(0)));
		} else {
			title = getString(R.string.download_media);
			items.add(new ListDialogItem(0, title));
			
			format = getString(R.string.download_option_start);
			title = String.format(format, Formatter.formatFileSize(this, getGridFragment().getSelectedDuration()));
			items.add(new ListDialogItem(2, title, Integer.valueOf(1)));
		}
		
		optionsDialog = new ListDialog(this, items);
		// Title rows carry no extra, so tapping one only closes the dialog; option rows start the
		// download in their mode and leave edit mode.
		optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListDialogItem item = items.get(position);
				if (item.extra != null) {
					startDownload((Integer) item.extra);
					getGridFragment().exitEditMode();
				}
				dismissOptionsDialog();
			}
		}).show();
	}
	
	private void showDeleteOptions(View v) {
		if (getGridFragment().getSelectedCount() == 0) {
			Logger.e(TAG3, "No item to delete");
			return;
		}
		dismissOptionsDialog();
		// item types: 0 title, 1 warning option, 2 normal option; the extra is the list of files
		final ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
		String title = "";
		String format = "";
		// With everything selected, one delete row carries all selected items. Otherwise a row for
		// all selected items comes first, and a row for only the selectable items follows when
		// there are any. Both cases end with a cancel row that has no extra.
		if (getGridFragment().isAllSelected()) {
			title = getString(R.string.delete_confirm_ask);
			items.add(new ListDialogItem(0, title));
			format = getString(R.string.delete_option_simple);
			title = String.format(format, getGridFragment().getSelectedCount());
			items.add(new ListDialogItem(1, title, getGridFragment().getSelectedItems()));
			title = getString(R.string.file_management_select_cancel);
			items.add(new ListDialogItem(2, title));
		} else {
			title = getString(R.string.delete_confirm_ask_with_locked);
			items.add(new ListDialogItem(0, title));
			format = getString(R.string.delete_option_all);
			title = String.format(format, getGridFragment().getSelectedCount());
			items.add(new ListDialogItem(1, title, getGridFragment().getSelectedItems()));
			if (getGridFragment().getSelectableItems().size() > 0) {
				format = getString(R.string.delete_option_partial);
				title = String.format(format, getGridFragment().getSelectableItems().size());
				items.add(new ListDialogItem(1, title, getGridFragment().getSelectableItems()));
			}
			title = getString(R.string.file_management_select_cancel);
			items.add(new ListDialogItem(2, title));
		}
		
		optionsDialog = new ListDialog(this, items);
		optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ListDialogItem item = items.get(position);
				if (item.extra != null) {
					// Only position 1 in the partial case (locked files included) unlocks and deletes;
					// every other row with an extra holds unlocked files only and is deleted plainly.
					if (!getGridFragment().isAllSelected() && position == 1) {
						getGridFragment().unlockItems((ArrayList) item.extra);
					} else {
						getGridFragment().deleteItems((ArrayList) item.extra);
					}
				}
				dismissOptionsDialog();
			}
		}).show();
	}
	
	private void startDownload(int mode) {
		// Hands the selected files and the chosen mode (1 or 0 from the download rows) to the
		// download screen.
		AlbumDownloadActivity.start(this, getGridFragment().getSelectedFiles(), mode);
	}
	
	/**
	 * Landscape turns fullscreen on; any other orientation turns it off and clears the no-limits
	 * layout flag. Flags change only when the current state differs. Example: a landscape call on
	 * a window that is already fullscreen does nothing.
	 */
	private void applyFullscreen(int newConfigOrientation) {
		Window window = getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		boolean newFullscreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		if (newConfigOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			if (newFullscreen) {
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				window.setAttributes(attrs);
				window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		} else if (!newFullscreen) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Swaps to the disabled form of the current icon and disables the button: the locked tag
	 * becomes the disabled lock, any other tag the disabled unlock. setLockState brings back an
	 * enabled icon.
	 */
	protected void refreshLockButton() {
		if (lockButton.getTag().equals(R.drawable.btn_album_lock_black)) {
			lockButton.setImageResource(R.drawable.btn_album_disable_lock);
			lockButton.setTag(R.drawable.btn_album_disable_lock);
		} else {
			lockButton.setImageResource(R.drawable.btn_album_disable_unlock);
			lockButton.setTag(R.drawable.btn_album_disable_unlock);
		}
		setLockEnabled(false);
	}

	protected int getEditBottomHeight() {
		return editBottomNavigator.getLayoutParams().height;
	}

	public MediaRequestManager getAlbumController() {
		return albumController;
	}
	
	/**
	 * Always stores the tab, even a value outside 1 to 4, which then changes no views; tabs 3 and
	 * 4 leave the tab colours as they were.
	 */
	public void setCurrentTab(int tab) {
		currentTab = tab;
		switch (currentTab) {
		case 1:
			topNavigator.setVisibility(View.VISIBLE);
			categoryGridTopNavigator.setVisibility(View.GONE);
			topPicTab.setTextColor(getResources().getColor(R.color.text_blue));
			topFileTab.setTextColor(getResources().getColor(R.color.gray_dark));
			break;
		case 2:
			topNavigator.setVisibility(View.VISIBLE);
			categoryGridTopNavigator.setVisibility(View.GONE);
			topPicTab.setTextColor(getResources().getColor(R.color.gray_dark));
			topFileTab.setTextColor(getResources().getColor(R.color.text_blue));
			break;
		case 3:
			topNavigator.setVisibility(View.GONE);
			categoryGridTopNavigator.setVisibility(View.GONE);
			break;
		case 4:
			topNavigator.setVisibility(View.GONE);
			categoryGridTopNavigator.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Tab 4 hides the main top bar and shows the category grid's own title bar.
	 */
	protected void showGridTitle(String title) {
		setCurrentTab(4);
		categoryGridName.setText(title);
	}

	/**
	 * Rebuilds only when no CG grid is visible or the filter differs from the stored sort key. The
	 * transaction goes on the back stack, so back from this grid returns to the category list.
	 */
	public void openAlbumGrid(String filter, boolean isOffline) {
		if(findCgFragment() == null || !findCgFragment().isVisible() || !filter.equals(albumController.getDownloadStore().getSortKey())) {
			albumController.getDownloadStore().setSortKey(filter);
			AlbumGridFragment gridFragment = new AlbumGridFragment();

			Bundle args = new Bundle();
			args.putBoolean("isOffline", isOffline);
			gridFragment.setArguments(args);

			// codes read back by FragmentAnimator: enter, exit, pop enter, pop exit
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(1, 2, 4, 8);
			transaction.replace(R.id.album_fragment_container, gridFragment, CG_TAG).addToBackStack(null).commit();

			setCurrentTab(1);
		}
	}

	/**
	 * Zero uses its own string instead of the format. Example: 3 fills selectedFormat with 3.
	 */
	protected void setSelectedCount(int count) {
		if (count == 0) {
			editSelectedCount.setText(R.string.file_management_selected_none);
		} else {
			editSelectedCount.setText(String.format(selectedFormat, count));
		}
	}
	
	/**
	 * Order matters: the layout must be set before initViews looks up views, and albumController
	 * must be set before initViews and showTopPicGrid read it. The system module's default is
	 * paused here and resumed in onDelegateDestroyed.
	 */
	@Override
	protected void onDelegateReady(Bundle savedInstanceState) {
		setContentView(R.layout.activity_album);
		getDevContext().getSystemModule().pauseDefault();
		albumController = getDevContext().getStorageModule();
		albumController.getDownloadStore().resetStore(true);
		initViews();
		showTopPicGrid();
	}

	public void showToast(String text) {
		ToastHelper.showText(text);
	}
	
	/**
	 * Icon and tag are always set together, because toggleLock and refreshLockButton compare the
	 * tag.
	 */
	protected void setLockState(boolean lock) {
		lockButton.setImageResource(lock ? R.drawable.btn_album_lock_black : R.drawable.btn_album_unlock);
		lockButton.setTag(lock ? R.drawable.btn_album_lock_black : R.drawable.btn_album_unlock);
		setLockEnabled(true);
	}

	protected void setLockEnabled(boolean enabled) {
		lockButton.setEnabled(enabled);
	}

	/**
	 * Started applies the rule for the current orientation; stopping applies the portrait rule,
	 * which clears fullscreen.
	 */
	@Override
	protected void onDelegateStarted() {
		super.onDelegateStarted();
		applyFullscreen(getResources().getConfiguration().orientation);
	}
	
	@Override
	protected void onDelegateStopped() {
		super.onDelegateStopped();
		applyFullscreen(Configuration.ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Checked in order: edit mode is left first; on tab 4 the default back pops the category grid
	 * off the back stack; then an open options dialog closes; otherwise the screen finishes with a
	 * slide.
	 */
	@Override
	public void onBackPressed() {
		if (inEditMode) {
			if (getGridFragment() != null) {
				getGridFragment().exitEditMode();
			}
		} else if (currentTab == 4){
			super.onBackPressed();
		}else if (optionsDialog != null && optionsDialog.isShowing()) {
			dismissOptionsDialog();
		} else {
			finish();
			overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_btn_delete:
			showDeleteOptions(v);
			break;
		case R.id.top_pic:
			showTopPicGrid();
			break;
		case R.id.top_file:
			showCategoryFragment();
			break;
		case R.id.category_grid_name:
		// The category grid's title and its back arrow both act as back.
		case R.id.category_grid_back:
			onBackPressed();
			break;
		case R.id.edit_cancel:
			getGridFragment().exitEditMode();
			break;
		case R.id.edit_btn_download:
			showDownloadOptions(v);
			break;
		case R.id.edit_btn_lock:
			toggleLock();
			break;
		case R.id.albums_navigation_item_back:
			finish();
			overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyFullscreen(newConfig.orientation);
	}

	/**
	 * The tabs have measured widths by the first focus change, so the indicator is sized to the
	 * picture tab then, once only.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!underlineAligned) {
			ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
			params.width = topPicTab.getWidth();
			tabIndicator.setLayoutParams(params);
			tabIndicator.setVisibility(View.VISIBLE);
			underlineAligned = true;
		}
	}
	
	/**
	 * The download store is destroyed only when finishing, not when the activity is rebuilt.
	 * Clearing albumController makes getAlbumController return null after this.
	 */
	@Override
	protected void onDelegateDestroyed() {
		getDevContext().getSystemModule().resumeDefault();
		albumController.getCache().clearMemoryCache();
		if (isFinishing()) {
			albumController.getDownloadStore().destroy();
		}
		albumController = null;
		hideProgress();
		dismissOptionsDialog();
	}
	
	@Override
	protected void onDelegateConnectionLost() {
		super.onDelegateConnectionLost();
		dismissOptionsDialog();
		hideProgress();
	}

	@Override
	public void onSessionInvalidated() {
		super.onSessionInvalidated();
		dismissOptionsDialog();
		hideProgress();
	}

	/**
	 * Without an active session the filter is "video|emergency"; with one it is empty. The grid is
	 * rebuilt only when not visible or the key differs, and the indicator slides back to the
	 * picture tab.
	 */
	public void showTopPicGrid(){
		String filter = "";
		if(!isSessionActive()) {
			filter = "video|emergency";
		}
		if(findGridFragment()== null || !findGridFragment().isVisible() || !filter.equals(albumController.getDownloadStore().getSortKey())){
			albumController.getDownloadStore().setSortKey(filter);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.album_fragment_container, new AlbumGridFragment(), GRID_TAG);
			transaction.commit();
			setCurrentTab(1);
			TranslateAnimation animation = new TranslateAnimation(topFileTab.getLeft() - topPicTab.getLeft(), 0, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(200);
			tabIndicator.startAnimation(animation);
		}
	}

	/**
	 * inEditMode makes back and the cancel button leave edit mode instead of navigating.
	 */
	protected void enterEditMode() {
		inEditMode = true;
		editTopNavigator.setVisibility(View.VISIBLE);
		topNavigator.setVisibility(View.GONE);
		categoryGridTopNavigator.setVisibility(View.GONE);
		editBottomNavigator.setVisibility(View.VISIBLE);
	}

	/**
	 * Reapplying the current tab corrects the top bars for tabs 3 and 4 after the main bar is
	 * shown.
	 */
	protected void exitEditMode() {
		inEditMode = false;
		topNavigator.setVisibility(View.VISIBLE);
		editTopNavigator.setVisibility(View.GONE);
		editBottomNavigator.setVisibility(View.GONE);
		setCurrentTab(currentTab);
	}

	/**
	 * Closes any options dialog first; one progress dialog is created and reused.
	 */
	protected void showProgress() {
		dismissOptionsDialog();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
