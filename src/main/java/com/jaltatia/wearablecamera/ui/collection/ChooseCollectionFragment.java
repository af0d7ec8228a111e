/*
 * Lists the collections from the storage module's profile, opens one in AlbumActivity on a tap,
 * and deletes one after a confirmation dialog on a long press. It also offers a firmware install
 * prompt. createContentView builds the list and adapter once. onDelegateStarted registers
 * listeners and sends a task request, and onSessionChanged asks for fresh collections whenever the
 * session turns active. Replies reach onEventMainThread, which accepts only those tagged with this
 * fragment's deviceId, edits the shared list in place and refreshes the adapter. onDelegatePaused
 * undoes the registrations and closes the firmware dialog.
 */
package com.jaltatia.wearablecamera.ui.collection;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.download.DownloadMessage;
import com.jaltatia.wearablecamera.download.RequestDispatcher;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveFragment;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.album.AlbumActivity;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class ChooseCollectionFragment extends DevConnSensitiveFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    public static final String TAG = ChooseCollectionFragment.class.getSimpleName();
    private View rootView;
    private Context context;
    private ListView collectionList;
    private MediaRequestManager collectionManager;
    private List<DownloadPath> collections;
    private CollectionAdapter adapter;
    /**
     * Sequence number taken from the application in initData; it is sent with every fetch and
     * delete, and onEventMainThread ignores any CmdEvent whose sequence differs from it.
     */
    private int deviceId;
    private ProgressDialog loadingDialog;
    private AlertDialog deleteDialog;
    private AlertDialog firmwareDialog;

    /**
     * Kept as a separate object because EventBus registration is separate from the devContext
     * registration of the fragment itself; it is registered and unregistered alongside that
     * registration in onDelegateStarted and onDelegatePaused.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(RequestDispatcher.ResultEvent event) {
            switch (event.code) {
                case 5:
                    DownloadMessage heartBeatMsg = (DownloadMessage)event.payload;
                    // The prompt shows only when the payload flag is set and the hosting
                    // MainActivity is still in normal mode. Clearing that mode afterwards means
                    // later heartbeats with the flag set do not show it again.
                    if (heartBeatMsg.flag) {
                        // Assumes the hosting activity is MainActivity; any other host would throw
                        // a ClassCastException here.
                        if (((MainActivity) context).normalMode) {
                            showFirmwareDialog();
                            ((MainActivity) context).normalMode = false;
                        }
                    }
                    break;
            }
        }
    };

    private void initListView(View fragment) {
        collectionList = (ListView)fragment.findViewById(R.id.collection_list);
        collectionList.setAdapter(adapter);
        collectionList.setOnItemClickListener(this);
        collectionList.setOnItemLongClickListener(this);
    }

    private void showDeleteDialog(final DownloadPath tempCollection) {
        // Any delete dialog still on screen is closed first, so two confirmations never stack.
        if (deleteDialog!=null && deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
        deleteDialog=new AlertDialog(getActivity(), 1)
                .setMessage(R.string.charger_dialog_title_delete_collection)
                .setSubMessage(R.string.charger_dialog_msg_delete_collection)
                .setPositiveButtonText(R.string.setting_dialog_btn_positive)
                .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                .setPositiveButtonListener(new AlertDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(AlertDialog dialog, View view) {
                        // The loading dialog cannot be cancelled, and it is closed only in the
                        // command 86 branch of onEventMainThread. That branch runs only for a
                        // reply carrying this deviceId.
                        showLoadingDialog();
                        // The request is tagged with deviceId, which lets the reply pass the
                        // sequence filter in onEventMainThread.
                        devContext.getStorageModule().fetchFileInfo("",deviceId,30000,tempCollection);
                    }
                });
        deleteDialog.show();
    }

    private void initData() {
        collectionManager = WearableCameraApplication.getInstance().getDevContext().getStorageModule();
        collections = new ArrayList<DownloadPath>(collectionManager.getProfile().getCollections());
        // The adapter keeps this same list object, so the list must be changed in place, never
        // reassigned, or the adapter would stop seeing updates. It is the fragment's own copy, as
        // the cached list may be an immutable empty one.
        adapter = new CollectionAdapter(context, collections);
        // A fresh id for each fragment instance keeps replies meant for other screens out of this
        // list.
        deviceId = WearableCameraApplication.getInstance().nextId();
    }

    private void sendCollectionRequest() {
        WearableCameraApplication.getInstance().getAppController().startTaskWithObserver(3, WearableCameraApplication.getInstance().getDevContext());
    }

    private void loadCollections() {
        collectionManager.fetchCollections(deviceId);
    }

    private void showFirmwareDialog(){
        // A new dialog is built only when none is showing, so repeated triggers do not open a
        // second prompt.
        if (firmwareDialog==null || !firmwareDialog.isShowing()) {
            firmwareDialog = new AlertDialog(context, 0)
                    .setMessage(R.string.liveview_dialog_title_has_new_firmware)
                    .setPositiveButtonText(R.string.setting_dialog_btn_install)
                    .setNegativeButtonText(R.string.setting_dialog_btn_negative)
                    .setPositiveButtonListener(new FirmwareDialogListener());
            firmwareDialog.setCancelable(true);
            firmwareDialog.show();
        }

    }

    private void dismissFirmwareDialog() {
        if (firmwareDialog != null && firmwareDialog.isShowing()) {
            firmwareDialog.dismiss();
        }
        // Clearing the field makes the next showFirmwareDialog build a new dialog rather than
        // reuse a dismissed one.
        firmwareDialog = null;
    }

    private class FirmwareDialogListener implements AlertDialog.OnButtonClickListener {
        @Override
        public void onButtonClick(AlertDialog dialog, View view) {
            dismissFirmwareDialog();
            ensureDialog();
        }
    }


    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }



    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and initData run only on the first call; later calls reuse the same view, list
        // and adapter, so the list contents survive the fragment being recreated on the back
        // stack.
        if (this.rootView==null) {
            this.rootView=inflater.inflate(R.layout.fragment_collection_choose, container, false);
            this.context = getActivity();
            initData();
            initListView(this.rootView);
        }else{
            // A reused view may still be attached to its previous container, and Android refuses
            // to add a view that already has a parent, so it is detached before being returned.
            ViewGroup parent=(ViewGroup)this.rootView.getParent();
            if (parent!=null){
                parent.removeView(this.rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onSessionChanged(boolean active) {
        super.onSessionChanged(active);
        // Title bar setup and the collection fetch happen only on activation; a deactivation
        // changes nothing here.
        if(active) {
            ((MainActivity) getActivity()).updateTitleBar(true, WearableCameraApplication.getInstance().getDevContext().getConfig().name, true, true);
            ((MainActivity)getActivity()).setBackIcon(R.drawable.btn_all_back_black);
            ((MainActivity)getActivity()).setTitleBarColor(getResources().getColor(R.color.background_navigation_light));
            ((MainActivity)getActivity()).setOptIcon(R.drawable.icon_setting_dock);
            ((MainActivity)getActivity()).setTitleTextColor(getResources().getColor(R.color.text_black));
            ((MainActivity)getActivity()).enableCameraSettings();
            loadCollections();
        }

    }

    /**
     * Listeners are registered before the request is sent, so replies that arrive right away reach
     * this fragment. onDelegatePaused undoes both registrations.
     */
    @Override
    public void onDelegateStarted() {
        super.onDelegateStarted();
        devContext.registerEvent(this);
        EventBus.getDefault().register(eventSubscriber);
        sendCollectionRequest();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim= FragmentAnimator.createAnimator(this,transit,enter,nextAnim);
        // FragmentAnimator returns null when it has no animation for this transition, and the
        // default animator is used then.
        return anim==null?super.onCreateAnimator(transit,enter,nextAnim):anim;
    }

    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        if (event.sequence == deviceId) {
            // Command 114 replaces the whole list with the reply's data on status 0. Status 16
            // with data -409 empties the list and shows the sd_error message. Any other status
            // leaves the list as it is.
            if (event.command == 114) {
                if (event.status == 0) {
                    collections.clear();
                    collections.addAll((List<DownloadPath>) event.data);
                    adapter.notifyDataSetChanged();
                }else if (event.status == 16 && ((Integer) event.data).intValue() == -409){
                    collections.clear();
                    adapter.notifyDataSetChanged();
                    ToastHelper.showResId(R.string.sd_error);
                }
            } else if (event.command == 86) {
                if (event.status == 0) {
                    // remove(Object) matches by equals, so if the returned path is no longer in
                    // the list the list is unchanged, though the adapter still refreshes and the
                    // dialog still closes.
                    collections.remove(event.data);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastHelper.showResId(R.string.delete_collection_fail);
                }
                // Runs on success and failure alike, so the non-cancellable loading dialog never
                // stays up after a delete reply.
                dismissLoadingDialog();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadPath collection=collections.get(position);
        // The chosen collection is passed on through the storage module rather than through the
        // Intent, which carries no extras.
        collectionManager.setDownloadConfig(collection);
        context.startActivity(new Intent(context,AlbumActivity.class));
        // The slide transition is applied only when the context really is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_slide_left_enter,R.anim.activity_slide_left_exit);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadPath collection=collections.get(position);
        showDeleteDialog(collection);
        // Returning true consumes the long press, so onItemClick does not also fire and open the
        // album.
        return true;
    }

    public class CollectionAdapter extends BaseAdapter {
        private Context context;
        private List<DownloadPath> collections;

        public CollectionAdapter(Context context, List<DownloadPath> collections) {
            this.context = context;
            // Holds the fragment's list object itself, not a copy, so edits made in
            // onEventMainThread show after notifyDataSetChanged.
            this.collections = collections;
        }

        @Override
        public int getCount() {
            return collections.size();
        }

        @Override
        public Object getItem(int position) {
            return collections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, and the child views are looked
            // up only when a row is first inflated.
            if (convertView == null) {
                holder=new ViewHolder();
                convertView=LayoutInflater.from(context).inflate(R.layout.item_listview_choose_collection,parent,false);
                holder.icon=(ImageView)convertView.findViewById(R.id.item_collection_icon);
                holder.name=(TextView)convertView.findViewById(R.id.item_collection_name);
                holder.arrow=(ImageView)convertView.findViewById(R.id.item_collection_toright);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            holder.icon.setImageResource(R.drawable.icon_appsetting_camera);
            holder.arrow.setImageResource(R.drawable.btn_all_toright);
            // getString belongs to the enclosing fragment, which this inner class can call. For a
            // display name "X" the row reads head, space, X, space, tail.
            holder.name.setText(getString(R.string.charger_from_backup_head)+" "+collections.get(position).getDisplayName()+" "+getString(R.string.charger_from_backup_tail));
            return convertView;
    }
        public class ViewHolder{
            ImageView icon;
            TextView name;
            ImageView arrow;
        }
    }

    @Override
    public void onDelegatePaused() {
        super.onDelegatePaused();
        devContext.unregisterEvent(this);
        EventBus.getDefault().unregister(eventSubscriber);
        // Closing the firmware dialog here keeps it from outliving the paused screen; a later
        // heartbeat can show it again.
        dismissFirmwareDialog();
    }


    /**
     * Opens CameraSettingActivity with a "type" extra of 3 and finishes MainActivity, so this
     * fragment goes away with its host.
     */
    public void ensureDialog() {
        MainActivity main=(MainActivity)context;//确定升级
        Intent intent=new Intent(main, CameraSettingActivity.class);
        Bundle bundle=new Bundle();
        int type= 3;
        bundle.putInt("type",type);
        intent.putExtras(bundle);
        main.startActivity(intent);
        main.finish();
        // Android applies overridePendingTransition only when it is called right after
        // startActivity or finish, which is why it comes last.
        main.overridePendingTransition(R.anim.activity_slide_left_enter,R.anim.activity_slide_left_exit);
    }
}
