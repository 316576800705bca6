package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.report.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = new SignedInApp(null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void supportEmailAndTermsLinks() {
        AboutFragment about = app.open(R.id.nav_about);
        assertEquals("support@example.com", about.emailSub);
        assertTrue(about.tvEmailSupport.getText().toString().contains("support@example.com"));

        while (shadowOf(app.main).getNextStartedActivity() != null) {
            // only what the taps start is looked at
        }
        about.tvEmailSupport.performClick();
        Intent chooser = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ClickableSpan[] links = ((Spanned) about.txtTermsOfUse.getText())
                .getSpans(0, about.txtTermsOfUse.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(about.txtTermsOfUse);
        Intent terms = shadowOf(app.main).getNextStartedActivity();
        assertEquals(TermOfUseActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(1, terms.getIntExtra("fromAction", 0));
        links[1].onClick(about.txtTermsOfUse);
        assertEquals(2, shadowOf(app.main).getNextStartedActivity().getIntExtra("fromAction", 0));
    }
}
