package com.mivitra.taxidriver.library.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A menu-like popup that drops down under its anchor (a toolbar item) and closes on a touch
 * outside it.
 */
public class PopupWindow {
    private final View mAnchor;
    private final android.widget.PopupWindow mWindow;

    public PopupWindow(View anchor) {
        mAnchor = anchor;
        mWindow = new android.widget.PopupWindow(anchor.getContext());
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        mWindow.setOutsideTouchable(true);
        mWindow.setFocusable(true);
    }

    public void setContentView(View content) {
        mWindow.setContentView(content);
    }

    public void showLikePopDownMenu() {
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
