/*
 * Checks how an in-app message reaches the screen. MsgHttpAsyncLoader fetches the message list for
 * a URL that carries a last-check date. The url of a returned entry is then handed to
 * InterMessageActivity as an extra. The test expects that activity's WebView to load the URL and
 * its close button to finish the activity.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class InterMessageActivityTest {

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
    }

    @Test
    public void messageNewerThanTheLastCheckOpensItsPage() {
        // the URL MainActivity.showInterMessge and onCreateLoader(LOADER_ID_MESSAGE) build
        String url = RuntimeEnvironment.getApplication().getString(R.string.msg_url) + "&chkdate=2024/05/01" + "&key=0";
        // loadInBackground is called straight on the test thread, so no loader manager and no
        // looper idling are needed. Of the two rows returned, the second is dated 2024/06/01,
        // after the chkdate of 2024/05/01.
        ArrayList<LinkedHashMap<String, Object>> data = new MsgHttpAsyncLoader(RuntimeEnvironment.getApplication(), url).loadInBackground();
        assertEquals(2, data.size());
        LinkedHashMap<String, Object> msg = data.get(1);
        assertEquals("2024/06/01", msg.get("date"));
        assertEquals("100", msg.get("min"));

        Intent in = new Intent(RuntimeEnvironment.getApplication(), InterMessageActivity.class);
        in.putExtra("url", (String) msg.get("url"));
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been told to load the URL when its shadow is read.
        InterMessageActivity a = Robolectric.buildActivity(InterMessageActivity.class, in).setup().get();
        assertEquals("https://busey.example.com/msg/page/20240601.html", shadowOf((WebView) a.findViewById(R.id.web_page)).getLastLoadedUrl());
        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }
}
