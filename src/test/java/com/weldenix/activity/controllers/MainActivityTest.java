/*
 * Checks two things on MainActivity after Host.logIn. A fresh account's dashboard shows the
 * empty-state text in each of its three parts. A search result of a kind the screen cannot open
 * gives a toast and leaves the dashboard in the content frame.
 */
package com.weldenix.activity.controllers;

import com.google.gson.Gson;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.models.SearchIndexResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aNewAccountsDashboardSaysNothingToShowInEachPart() {
        MainActivity main = Host.logIn();
        String empty = main.getString(R.string.dashboard_empty);
        // This waits rather than asserts, because the parts fill in after the server answers, and
        // it needs exactly three copies of the text.
        Host.waitUntil(() -> Collections.frequency(Host.texts(main), empty) == 3);
    }

    @Test
    public void aSearchResultThatIsNoRecordOrContactIsNotYetSupported() {
        MainActivity main = Host.logIn();
        SearchIndexResult document = new Gson().fromJson("{\"Title\":\"minutes.pdf\",\"VeetroID\":5,\"SearchIndexType\":12}", SearchIndexResult.class);
        main.onSearchItemClicked(document);
        assertEquals("Not yet supported", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);
    }
}
