/*
 * Opens the FAQ screen against the local stub server, waits for its three questions, checks the
 * second item's title and date, then taps it and checks the dialog that shows that question's
 * answer.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
    }

    @Test
    public void listsTheQuestionsAndShowsTheTappedAnswer() throws Exception {
        FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = a.findViewById(R.id.faq_list);
        // The list fills asynchronously, so the looper is pumped until the adapter holds three
        // items.
        LooperWait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        // Each item is a map keyed by "title" and "date".
        Map<?, ?> second = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("機種変更でデータを移したい", second.get("title"));
        assertEquals("2024/04/01", second.get("date"));

        shadowOf(list).performItemClick(1);
        // The answer dialog also appears asynchronously after the tap, so the test waits again
        // before reading it.
        LooperWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("機種変更でデータを移したい", answer.getTitle().toString());
        assertTrue(answer.getMessage().toString().startsWith("前の端末でDropboxへバックアップし"));
    }
}
