/*
 * Drives the licence agreement screen after sign-in. Agreeing opens the main screen and records
 * operation status 1. Declining returns to sign-in and clears the stored user. The email field is
 * validated before the agreement is sent.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    private AppRun run;
    private AgreementActivity activity;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Sign-in comes first, so the store holds a user and an operation for the agreement to
        // update or clear.
        run.signIn("2025550101", "drive123", QUpMainActivity.class);
        activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void agreeOpensMainScreen() {
        // The agreement text is a bundled asset loaded into the web view on start.
        assertEquals("file:///android_asset/Android_MOTOZONE_Licensing_Agreement.html",
                shadowOf((WebView) activity.findViewById(R.id.wvAgreement)).getLastLoadedUrl());
        activity.findViewById(R.id.btnAgree).performClick();
        run.waitForStarted(QUpMainActivity.class);
        assertEquals(1, SqlPersistentStore.getInstance(run.app).getOperation().getStatus());
    }

    @Test
    public void declineSignsOut() {
        activity.findViewById(R.id.btnDecline).performClick();
        run.waitForStarted(SignInActivity.class);
        assertNull(SqlPersistentStore.getInstance(run.app).getUserInfo());
    }

    @Test
    public void emailIsCheckedThenSent() {
        // sendAgreementEmail reads the address from the field passed in, so a bare EditText drives
        // each of the checks.
        EditText email = new EditText(activity);
        activity.sendAgreementEmail(email);
        assertEquals(activity.getString(R.string.null_email), ShadowToast.getTextOfLatestToast());
        // An address with nothing after the @ fails the format check, which gives a different
        // toast from the empty case.
        email.setText("ann@");
        activity.sendAgreementEmail(email);
        assertEquals(activity.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());

        email.setText("ann@mail.example");
        activity.sendAgreementEmail(email);
        String sent = activity.getString(R.string.send_agree_ok, "ann@mail.example");
        // The success toast only arrives after the send's reply, so the test waits for it instead
        // of reading it at once.
        AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }
}
