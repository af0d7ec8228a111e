/*
 * Base class for the presenters of one upgrade screen. Each is started and stopped in turn and
 * acts as the update button's click listener, and PresenterArgs bundles the context, view and task
 * they share.
 */
package com.jaltatia.wearablecamera.ui.settings.upgrade;

import android.content.Context;
import android.view.View;

import com.jaltatia.wearablecamera.download.DownloadTaskInfo;

public abstract class UpgradePresenter implements View.OnClickListener {
    PresenterArgs params;

    public UpgradePresenter(PresenterArgs params) {
        this.params = params;
    }

    /**
     * Stops this presenter before starting the next one; the caller must keep the returned
     * presenter as the current one.
     */
    public UpgradePresenter switchPresenter(UpgradePresenter presenter) {
        stop();
        presenter.start();
        return presenter;
    }
    
    public abstract void start();

    public abstract void stop();

    public PresenterArgs getParams() {
        return params;
    }

    public static class PresenterArgs {
        public Context context;
        public UpgradeView upgradeView;
        public DownloadTaskInfo upgradeInfo;

        public PresenterArgs(Context context, UpgradeView upgradeView, DownloadTaskInfo upgradeInfo) {
            this.context = context;
            this.upgradeView = upgradeView;
            this.upgradeInfo = upgradeInfo;
        }
    }
}
