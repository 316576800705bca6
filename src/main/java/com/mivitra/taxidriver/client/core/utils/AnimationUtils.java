package com.mivitra.taxidriver.client.core.utils;

import android.transition.TransitionManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

/**
 * Layout animations.
 */
public class AnimationUtils {

    /**
     * Folds the table away (isSlided false) or unfolds it (isSlided true), animating the layout
     * that holds it. The caller swaps the arrow's image.
     */
    public static void scrollView(TableLayout table, LinearLayout container, ImageView arrow, boolean isSlided) {
        TransitionManager.beginDelayedTransition(container);
        table.setVisibility(isSlided ? View.VISIBLE : View.GONE);
    }
}
