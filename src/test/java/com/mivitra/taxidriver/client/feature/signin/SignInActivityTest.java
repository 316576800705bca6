/*
 * Checks the sign-in screen against a fake server. open stores fleet micab with the password
 * setting on, builds SignInActivity and only then starts the service. The tests cover a full
 * sign-in through run.signIn, a wrong password, checks made before any request, the
 * forgot-password panel and the terms links.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    private SignInActivity open() {
        // Written before the activity is built, so the screen opens for a fleet that signs in with
        // a password.
        DeviceDB.getInstance(run.app).addFleetCodeAndPasswordSetting("micab", true);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        run.startService();
        return activity;
    }

    @Test
    public void signInReachesMainScreen() {
        Intent main = run.signIn("2025550101", "drive123", QUpMainActivity.class);
        assertNotNull(main);
        // The phone number used to sign in is the one kept in the stored user info.
        assertEquals("2025550101", SqlPersistentStore.getInstance(run.app).getUserInfo().getPhoneFormat().getNumber());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        SignInActivity activity = open();
        activity.mPhoneEdit.setText("2025550101");
        activity.edtPassword.setText("wrong");
        activity.cbTerm.setChecked(true);
        activity.btnSignIn.performClick();
        // The toast text is the server's own message, and the screen stays open.
        AppRun.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyPhoneOrUncheckedTermsAreRefused() {
        SignInActivity activity = open();
        // With nothing entered the phone check fires first. With a phone but the terms box
        // unchecked, the terms check fires next.
        activity.btnSignIn.performClick();
        assertEquals(activity.getString(R.string.input_phone_error), ShadowToast.getTextOfLatestToast());
        activity.mPhoneEdit.setText("2025550101");
        AppRun.idle();
        activity.btnSignIn.performClick();
        assertEquals(activity.getString(R.string.accept_term_error), ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server.
        assertTrue(run.server.inbox().isEmpty());
    }

    @Test
    public void forgotPasswordShowsServerAnswer() {
        SignInActivity activity = open();
        // The forgot link swaps in the llForgot panel.
        activity.tvForgotPass.performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llForgot).getVisibility());
        activity.edtPhoneForgot.setText("2025550199");
        activity.findViewById(R.id.btnSubmitForgot).performClick();
        // An unknown number gets the server's error text. A known one gets the success text and
        // the sign-in panel back.
        AppRun.waitFor(() -> "No driver with this phone number".equals(ShadowToast.getTextOfLatestToast()));

        activity.edtPhoneForgot.setText("2025550101");
        activity.findViewById(R.id.btnSubmitForgot).performClick();
        AppRun.waitFor(() -> "A new password was sent to your phone".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSignIn).getVisibility());
    }

    @Test
    public void termsRowsOpenTheTermsPages() {
        SignInActivity activity = open();
        activity.findViewById(R.id.tvTermOfUseSignup).performClick();
        // fromAction is 1 for the terms of use and 2 for the privacy page. Tapping the llTOU row
        // itself ticks cbTerm.
        assertEquals(1, run.waitForStarted(TermOfUseActivity.class).getIntExtra("fromAction", 0));
        activity.findViewById(R.id.tvPrivacy).performClick();
        assertEquals(2, run.waitForStarted(TermOfUseActivity.class).getIntExtra("fromAction", 0));
        activity.findViewById(R.id.llTOU).performClick();
        assertTrue(activity.cbTerm.isChecked());
    }
}
