/*
 * Shows a custom toast from any thread by posting the work to the main looper, with text and an
 * optional icon at the bottom centre of the screen. A single static Toast is reused by every call,
 * so each message swaps in a freshly inflated view on that same toast. Strings, the inflater and
 * the toast's context all come from the application instance.
 */
package com.jaltatia.wearablecamera.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;

/*
 * 显示全局的Toast
 */
public class ToastHelper {



    /**
     * Created on the main thread at first use and reused for every later message.
     */
    private static Toast toast = null;

    public static void showResId(int idString) {
        // Icon 0 means no icon, and false picks the short duration.
        showWithIcon(getStringById(idString), 0, false);
    }

    public static void showText(String text) {
        showWithIcon(text, 0, false);
    }

    /**
     * An iconRes of 0 hides the image view; isCountDownTask true picks the long duration instead
     * of the short one.
     */
    public static void showWithIcon(final String text, final Integer iconRes, final boolean isCountDownTask) {

        // Toast and view work must run on the main thread, so the work is posted there even when
        // the caller is already on it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = new Toast(getAppContext());
                }
                LayoutInflater inflater = (LayoutInflater) getAppContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A new layout is inflated for each message, then set as the shared toast's view.
                View view = inflater.inflate(R.layout.layout_toast, null);
                ImageView imgToast = (ImageView) view.findViewById(R.id.toast_img);
                TextView tvToast = (TextView) view.findViewById(R.id.toast_tv);

                imgToast.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
                if (iconRes != 0) {
                    imgToast.setImageResource(iconRes);
                }
                tvToast.setText(text);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM,0,0);

                // The vertical margin is a fraction of the container height, so 0.18 lifts the
                // toast about 18% above the bottom edge.
                toast.setMargin(0,0.18f);

                toast.setDuration(isCountDownTask ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

                toast.setView(view);
                toast.show();

            }
        });
    }

    private static String getStringById(int resId) {
        return getAppContext().getString(resId);
    }

    private static Context getAppContext() {
        return WearableCameraApplication.getInstance();
    }


}
