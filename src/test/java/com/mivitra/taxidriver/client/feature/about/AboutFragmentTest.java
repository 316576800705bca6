/*
 * Signs a driver in and opens the About page from the navigation menu. It then checks the page's
 * support address, and that the address and its two terms links start the expected activities.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.mivitra.taxidriver.AppRun;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private AppRun run;
    private QUpMainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Intent intent = run.signIn("2025550101", "drive123", QUpMainActivity.class);
        main = Robolectric.buildActivity(QUpMainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void supportEmailAndTermsLinks() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selecting the menu item through the activity's handler runs the same path a tap would.
        // The About page is then found in main_frame.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        AppRun.idle();
        AboutFragment about = (AboutFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertEquals("support@example.com", about.emailSub);
        assertTrue(about.tvEmailSupport.getText().toString().contains("support@example.com"));

        // Drains the activities started during sign-in and setup, so the next one read is the one
        // the tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the taps start is looked at
        }
        about.tvEmailSupport.performClick();
        // The email tap goes through a chooser. The chooser's wrapped intent carries the support
        // address as its first recipient.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The terms text carries two clickable spans. The first opens TermOfUseActivity with
        // fromAction 1 and the second with 2; that value picks the terms or the privacy page
        // there.
        ClickableSpan[] links = ((Spanned) about.txtTermsOfUse.getText())
                .getSpans(0, about.txtTermsOfUse.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(about.txtTermsOfUse);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(TermOfUseActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, terms.getIntExtra("fromAction", 0));
        links[1].onClick(about.txtTermsOfUse);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("fromAction", 0));
    }
}
