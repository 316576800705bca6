/*
 * Opens TermOfUseActivity with each fromAction value and checks which link its web view loaded.
 */
package com.mivitra.taxidriver.client.feature.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivitra.taxidriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermOfUseActivityTest {

    /**
     * Builds the activity through its whole start-up, with fromAction in the intent as the About
     * page's links send it.
     */
    private TermOfUseActivity open(int fromAction) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermOfUseActivity.class).putExtra("fromAction", fromAction);
        return Robolectric.buildActivity(TermOfUseActivity.class, intent).setup().get();
    }

    @Test
    public void termsAndPrivacyPagesAreLoaded() {
        TermOfUseActivity terms = open(1);
        assertEquals(terms.getString(R.string.link_term), shadowOf(terms.wvTerm).getLastLoadedUrl());

        // Value 2 loads the privacy link and also retitles the screen; value 1 loads the terms
        // link.
        TermOfUseActivity privacy = open(2);
        assertEquals(privacy.getString(R.string.link_privacy), shadowOf(privacy.wvTerm).getLastLoadedUrl());
        assertEquals(privacy.getString(R.string.privacy), privacy.getTitle().toString());
    }
}
