/*
 * Plain PopupWindow subclass that adds nothing to the no-argument constructor.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.widget.PopupWindow;

public class AltPopupWindow extends PopupWindow{
    public AltPopupWindow(){
        super();
    }
}
