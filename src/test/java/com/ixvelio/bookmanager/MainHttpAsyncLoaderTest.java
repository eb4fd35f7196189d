/*
 * Checks that a search with an empty applicationId gets HTTP 400 from the StubServer, and that
 * MainHttpAsyncLoader then returns null.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainHttpAsyncLoaderTest {

    @Test
    public void theStandInRefusesASearchWithoutApplicationId() throws Exception {
        stubserver.StubServer.start();
        String url = RuntimeEnvironment.getApplication().getString(R.string.rakutenUrl) + "?applicationId=&isbn=9784101010137";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(400, conn.getResponseCode());
        // loadInBackground runs on the test thread here, so its null result can be checked
        // directly.
        assertNull(new MainHttpAsyncLoader(RuntimeEnvironment.getApplication(), url, false, "", 0, "9784101010137").loadInBackground());
    }
}
