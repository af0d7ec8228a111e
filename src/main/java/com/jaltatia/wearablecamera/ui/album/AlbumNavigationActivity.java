/*
 * A menu screen with a back button and two entries, each opening AlbumActivity with isOffline set
 * to false or true. From onDelegateReady to onDelegateDestroyed the activity is registered with
 * the application's secondary device context. Each StatusEvent it receives shows or hides the
 * added-number view.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;

public class AlbumNavigationActivity extends DevConnSensitiveActivity {

    public static final String[] tabTitles = new String[2];

    private TextView addedNumView;
    private ImageView backButton;

    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        setContentView(R.layout.activity_navigation);

        backButton = (ImageView) findViewById(R.id.navigation_item_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.online_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumNavigationActivity.this, AlbumActivity.class);
                intent.putExtra("isOffline", false);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
            }
        });

        findViewById(R.id.offline_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumNavigationActivity.this, AlbumActivity.class);
                intent.putExtra("isOffline", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
            }
        });

        addedNumView = (TextView) findViewById(R.id.albums_navigation_added_num);

        // Paired with the unregister in onDelegateDestroyed, so events stop once the delegate is
        // destroyed.
        WearableCameraApplication.getInstance().getSecondaryDevContext().registerEvent(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    /** Event handler **/

    private void updateAddedNum(int num) {
        // Only visibility changes: the view appears for any positive status and is hidden for zero
        // or negative values. Its text is never set here.
        if (num > 0) {
            addedNumView.setVisibility(View.VISIBLE);
        } else {
            addedNumView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives StatusEvent through the registration made in onDelegateReady and passes its status
     * to updateAddedNum.
     */
    public void onEventMainThread(DeviceEvents.StatusEvent event) {
        updateAddedNum(event.status);
    }

    @Override
    protected void onDelegateDestroyed() {
        WearableCameraApplication.getInstance().getSecondaryDevContext().unregisterEvent(this);
    }
}
