/*
 * Runs restores through DropboxRestoreActivity against a local stub Dropbox server that serves a
 * temporary folder, after signing in, choosing Wi-Fi and seeding the database. Most tests first
 * back up through DropboxBackupActivity, change rows, then restore and compare row snapshots from
 * BackupTestData.rows. The failure tests check the reported message and that the database is left
 * as it was before the restore and can still be read.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxRestoreActivityTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final DbHelper helper = new DbHelper(app);

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        // The stub handler works on the folder named by this property, so each test starts with
        // its own empty temporary folder.
        System.setProperty(stubserver.DropboxHandler.FOLDER, dropbox.getRoot().getPath());
        DropboxBackupActivityTest.signIn(app);
        // On Wi-Fi, pressing start asks no mobile-network question, so backupAndChange can press
        // it and read the result with no dialog.
        DropboxBackupActivityTest.network(app, ConnectivityManager.TYPE_WIFI);
        BackupTestData.seed(helper);
    }

    /**
     * Presses start, accepts the confirmation with the positive button, then waits for and returns
     * the result message.
     */
    private String restore() throws Exception {
        DropboxRestoreActivity activity = Robolectric.buildActivity(DropboxRestoreActivity.class).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return BackupTestData.resultMessage(confirm);
    }

    /** Backs up through DropboxBackupActivity, then changes the data. */
    private void backupAndChange() throws Exception {
        DropboxBackupActivity backup = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
        backup.findViewById(R.id.btn_start).performClick();
        assertEquals("バックアップしました", BackupTestData.resultMessage(null));
        // Deleting book 1 and renaming every folder makes the rows differ from the backup, so an
        // equal snapshot after restore proves the restore ran.
        helper.getWritableDatabase().execSQL("DELETE FROM dat_book WHERE _id=1");
        helper.getWritableDatabase().execSQL("UPDATE dat_folder SET name='別名'");
    }

    @Test
    public void backupThenRestoreGivesBackTheSameRowsAndImages() throws Exception {
        List<String> saved = BackupTestData.rows(helper);
        backupAndChange();
        assertNotEquals(saved, BackupTestData.rows(helper));
        assertEquals("復元しました", restore());
        assertEquals(saved, BackupTestData.rows(helper));
        assertEquals(0, BackupTestData.openTempFiles());
    }

    @Test
    public void aNullValueIsBackedUpAndRestoredAsEmpty() throws Exception {
        helper.getWritableDatabase().execSQL("UPDATE dat_book SET publisher=NULL WHERE _id=2");
        List<String> saved = BackupTestData.rows(helper);
        backupAndChange();
        assertEquals("復元しました", restore());
        // The snapshot shows the null publisher as "|null|"; the backup writes null as an empty
        // field, so after restore it reads "||".
        saved.replaceAll(row -> row.replace("|null|", "||"));
        assertEquals(saved, BackupTestData.rows(helper));
    }

    @Test
    public void aNetworkErrorDuringRestoreLeavesTheDatabaseUsable() throws Exception {
        List<String> saved = BackupTestData.rows(helper);
        String address = System.getProperty(stubserver.StubServer.ADDRESS);
        // Restore must then fail with exactly this message.
        System.setProperty(stubserver.StubServer.ADDRESS, "127.0.0.1:1"); // nothing answers there
        try {
            assertEquals("復元に失敗しました\n\nErr. 00null", restore());
        } finally {
            // Put back in finally so later tests still reach the stub server even if the assert
            // fails.
            System.setProperty(stubserver.StubServer.ADDRESS, address);
        }
        // read on another thread: a transaction left open would make it wait for ever
        FutureTask<List<String>> read = new FutureTask<>(() -> BackupTestData.rows(helper));
        Thread thread = new Thread(read);
        // Daemon, so a reader stuck behind a lock cannot keep the JVM from exiting; the 10-second
        // get turns a hang into a failure.
        thread.setDaemon(true);
        thread.start();
        assertEquals(saved, read.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aFailingStepIsReportedByItsNumberAndChangesNothing() throws Exception {
        backupAndChange();
        List<String> changed = BackupTestData.rows(helper);
        // the folder table's file is gone: step 3 fails after step 2 has replaced the books
        new File(dropbox.getRoot(), "dat_folder.csv").renameTo(new File(dropbox.getRoot(), "dat_folder.old"));
        assertEquals("復元に失敗しました\n\nErr. 003", restore());
        // The rows match the state before the restore, so the books already replaced in step 2
        // were rolled back.
        assertEquals(changed, BackupTestData.rows(helper));
    }
}
