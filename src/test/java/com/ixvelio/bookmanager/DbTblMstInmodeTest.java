/*
 * Calling createInitialData twice still leaves the four built-in modes exactly once each, in
 * order.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTblMstInmodeTest {

    @Test
    public void builtInModesAreCreatedOnce() {
        DbTblMstInmode tbl = new DbHelper(RuntimeEnvironment.getApplication()).tblInmode;
        tbl.createInitialData();
        tbl.createInitialData();
        assertEquals(List.of("未選択", "購入予定", "未読", "既読"), tbl.loadData());
    }
}
