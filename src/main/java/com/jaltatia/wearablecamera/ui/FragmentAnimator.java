/*
 * Builds horizontal slide animators for fragment transitions from the custom animation codes a
 * transaction sets, moving by the full display width. A fragment's animator callback passes in its
 * transit, direction and code. The result is null when the fragment or its activity is missing, or
 * when the code does not fit the direction. A built set gets its duration from a resource value.
 */
package com.jaltatia.wearablecamera.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.Logger;

public class FragmentAnimator {

    private static final String TAG = FragmentAnimator.class.getSimpleName();

    // nextAnim is one of the custom animation codes given to setCustomAnimations:
    // 1 enter, 2 exit, 4 pop enter, 8 pop exit
    public static final Animator createAnimator(Fragment fragment, int transit, boolean enter, int nextAnim){
        // Stays null unless a code matches its direction; the caller receives that null unchanged.
        AnimatorSet animatorSet = null;

        Logger.d(TAG, "onCreateAnimator transit=" + transit + "#enter="+enter+"#nextAnim="+nextAnim);
        if(fragment == null){
            Logger.e(TAG, "onCreateAnimator fragment is null");
            return null;
        }
        Activity activity = fragment.getActivity();
        if(activity == null) {
            Logger.e(TAG, "fragment's activity is null");
            return null;
        }

        // The slide distance is the display width in pixels, read from the activity's default
        // display.
        WindowManager wm = activity.getWindowManager();
        Display d = wm.getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        float width = (float) point.x;

        // Enter with code 1 comes in from the right and pop enter 4 from the left; exit 2 leaves
        // to the left and pop exit 8 to the right. Example: width 1080 with enter code 1 animates
        // translationX from 1080 to 0.
        if(enter){
            if(nextAnim == 1){
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(fragment, "translationX", width, 0));
            }else if(nextAnim == 4){
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(fragment, "translationX", -width, 0));
            }
        } else{
            if(nextAnim == 2){
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(fragment, "translationX", 0, -width));
            } else if(nextAnim == 8){
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(fragment, "translationX", 0, width));
            }
        }
        // Any other pairing, such as enter with code 2, leaves the set null and only logs a
        // warning.
        if(animatorSet != null){
            animatorSet.setDuration(activity.getResources().getInteger(R.integer.config_translate_animation_duration));
        } else{
            Logger.w(TAG, "cann't create animator for enter=" + enter + " nextAnim="+nextAnim);
        }

        return animatorSet;
    }

}
