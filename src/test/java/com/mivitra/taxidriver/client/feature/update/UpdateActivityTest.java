/*
 * Checks UpdateActivity opened with the EXTRA_FORCE flag, with no fake server. A plain update
 * shows update_message, opens the store page for the app's package on update-now and goes to
 * QUpMainActivity on remind. A forced update hides remind and no-thanks and shows
 * update_force_message.
 */
package com.mivitra.taxidriver.client.feature.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private UpdateActivity open(boolean isForce) {
        // The Intent targets the Robolectric application, and the flag decides between the
        // optional and the forced prompt.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra(UpdateActivity.EXTRA_FORCE, isForce);
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    @Test
    public void updatePromptOpensStoreOrGoesOn() {
        UpdateActivity activity = open(false);
        assertEquals(activity.getString(R.string.update_message), activity.txtUpdate.getText().toString());
        activity.findViewById(R.id.btn_update_now).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link is a market details URI naming the app's own package.
        assertEquals("market://details?id=com.mivitra.taxidriver", store.getDataString());

        // Lets the work posted by the first click run before the remind button is pressed, so the
        // next started activity read is the one remind launches.
        AppRun.idle();
        activity.btnRemind.performClick();
        assertEquals(QUpMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppRun.idle();
    }

    @Test
    public void forcedUpdateHidesRemindAndNoThanks() {
        UpdateActivity activity = open(true);
        assertEquals(View.GONE, activity.btnRemind.getVisibility());
        assertEquals(View.GONE, activity.btnNo.getVisibility());
        assertEquals(activity.getString(R.string.update_force_message), activity.txtUpdate.getText().toString());
    }
}
